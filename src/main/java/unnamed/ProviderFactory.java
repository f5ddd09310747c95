/*
 * Value provider that, depending on kind, returns either the context's package name or a new
 * EventsDatabase built on that context with a fixed database name and the schema version.
 */
package unnamed;

import android.content.Context;

public final class ProviderFactory implements ValueProvider {
    public final int kind;
    public final LazyProvider contextProvider;

    public ProviderFactory(LazyProvider provider, int i) {
        this.kind = i;
        this.contextProvider = provider;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                String packageName = ((Context) ((LazyProvider) this.contextProvider).get()).getPackageName();
                // A null package name is rejected at once with NullPointerException instead of
                // being returned.
                if (packageName == null) {
                    throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
                }
                return packageName;
            default:
                Context context = (Context) this.contextProvider.get();
                // Every get call in this branch creates a new EventsDatabase object.
                return new EventsDatabase(context, "com.google.android.datatransport.events", Integer.valueOf(EventsDatabase.SCHEMA_VERSION));
        }
    }
}
