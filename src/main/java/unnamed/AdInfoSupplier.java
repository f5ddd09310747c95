/*
 * Defers one call on a ue instance. invoke switches on the kind code fixed at construction and
 * returns the result of one of eight static ue methods, each applied to the stored target.
 */
package unnamed;

import com.inmobi.media.ue;

import kotlin.jvm.functions.Function0;

public final class AdInfoSupplier extends Object implements Function0 {
    public final int kind;
    public final ue target;

    public AdInfoSupplier(ue target, int i) {
        this.kind = i;
        this.target = target;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ue.g(this.target);
            case 1:
                return ue.c(this.target);
            case 2:
                return ue.e(this.target);
            case 3:
                return ue.h(this.target);
            case 4:
                return ue.b(this.target);
            case 5:
                return ue.a(this.target);
            case 6:
                return ue.f(this.target);
            // Any kind outside 0 to 6, negative values included, falls through to ue.d.
            default:
                return ue.d(this.target);
        }
    }
}
