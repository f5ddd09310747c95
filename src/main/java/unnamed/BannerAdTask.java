/*
 * Runnable that calls l1.b on the stored target when kind is 0 and l1.c for any other kind.
 */
package unnamed;

import com.inmobi.media.l1;

public final class BannerAdTask implements Runnable {
    public final int kind;
    public final l1 target;

    public BannerAdTask(l1 target, int i) {
        this.kind = i;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                l1.b(this.target);
                return;
            default:
                l1.c(this.target);
                return;
        }
    }
}
