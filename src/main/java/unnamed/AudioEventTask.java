/*
 * Runnable that forwards the stored exception, together with the dispatcher, to one of two static
 * EventDispatcher methods chosen by kind: g for 0 and j for any other value.
 */
package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class AudioEventTask implements Runnable {
    public final int kind;
    public final AudioRendererEventListener.EventDispatcher dispatcher;
    public final Exception exception;

    /**
     * Nothing is checked here; the dispatcher and the exception are handed over unchanged when run
     * is called.
     */
    public AudioEventTask(AudioRendererEventListener.EventDispatcher dispatcher, Exception exception, int i) {
        this.kind = i;
        this.dispatcher = dispatcher;
        this.exception = exception;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AudioRendererEventListener.EventDispatcher.g(this.dispatcher, this.exception);
                return;
            default:
                AudioRendererEventListener.EventDispatcher.j(this.dispatcher, this.exception);
                return;
        }
    }
}
