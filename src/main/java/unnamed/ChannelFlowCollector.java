/*
 * Channel flow operator that collects its upstream flow straight into the given sink. copy
 * rebuilds the operator around the same flow with a new context, capacity and overflow policy.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class ChannelFlowCollector extends ChannelFlowOperatorBase {

    public ChannelFlowCollector(int capacity, OverflowPolicy overflow, FlowSource collector, CoroutineContext context) {
        super(capacity, overflow, collector, context);
    }

    @Override
    public final ChannelFlowBase copy(CoroutineContext coroutineContext, int i, OverflowPolicy overflow) {
        return new ChannelFlowCollector(i, overflow, this.flow, coroutineContext);
    }

    @Override
    public final FlowSource getFlow() {
        return this.flow;
    }

    @Override
    public final Object flowCollect(FlowSink sink, Continuation continuation) {
        Object collect = this.flow.collect(sink, continuation);
        // A suspension marker is passed back so that the caller suspends; any other finished
        // result is replaced by Unit.
        return collect == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? collect : Unit.INSTANCE;
    }
}
