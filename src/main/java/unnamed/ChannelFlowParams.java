/*
 * Immutable holder for the four settings of a channel flow: the source flow, its buffer capacity,
 * the overflow policy and the coroutine context, all stored exactly as passed.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class ChannelFlowParams {
    public final int bufferCapacity;

    public final CoroutineContext context;
    public final FlowSource flow;
    public final OverflowPolicy onBufferOverflow;

    public ChannelFlowParams(int i, OverflowPolicy overflow, FlowSource flow, CoroutineContext context) {
        this.flow = flow;
        this.bufferCapacity = i;
        this.onBufferOverflow = overflow;
        this.context = context;
    }
}
