/*
 * Builds a new EventUploader on every get call. It resolves each wired provider field and passes
 * the results, plus two newly made TimeSource objects, to the EventUploader constructor. The
 * provider fields are untyped and must be assigned before get runs, because each one is cast to
 * the provider type it is expected to hold.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

public final class AppComponentProvider implements ValueProvider {
    public Object contextProvider;
    public Object clientProvider;
    public Object dataProvider;
    public Object executorProvider;
    public Object settingsProvider;
    public Object schedulerProvider;
    public Object storeProvider;

    @Override
    public Object get() {
        Context context = (Context) ((LazyProvider) this.contextProvider).get();
        DataRegistry data = (DataRegistry) ((LazyProvider) this.dataProvider).get();
        EventScheduler scheduler = (EventScheduler) ((LazyProvider) this.schedulerProvider).get();
        // storeProvider is cast to StoreProvider rather than LazyProvider, so a LazyProvider
        // stored there fails the cast with ClassCastException.
        StoreProvider store = (StoreProvider) ((StoreProvider) this.storeProvider).get();
        Executor executor = (Executor) ((LazyProvider) this.executorProvider).get();
        ExecutionGuard client = (ExecutionGuard) ((LazyProvider) this.clientProvider).get();
        // The two TimeSource objects take the codes 27 and 26 and become the seventh and eighth
        // constructor arguments, in that order.
        TimeSource firstClock = new TimeSource(27);
        TimeSource secondClock = new TimeSource(26);
        MetricsStore settings = (MetricsStore) ((LazyProvider) this.settingsProvider).get();
        return new EventUploader(context, data, scheduler, store, executor, client, firstClock, secondClock, settings);
    }
}
