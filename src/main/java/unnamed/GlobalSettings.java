/*
 * Process-wide mutable settings held in static fields. They are a single-thread executor, volatile
 * flags and limits with defaults of 200 and 20, and a listener set seeded with 1 and 2 when the
 * class loads.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GlobalSettings {

    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static volatile boolean enabled = true;
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public static volatile boolean flag = true;
    public static volatile int threshold = 200;
    public static volatile int limit = 20;

    static {
        listeners.add(1);
        listeners.add(2);
    }
}
