/*
 * Completion handler whose action in handle depends on kind. Kind 0 disposes a resource, kind 1
 * calls a function with the cause, and any other kind resumes an awaiting continuation with the
 * job's final state.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function1;

public final class ContinuationResume extends CompletionNode {
    public final int kind;
    public final Object target;

    public ContinuationResume(Object obj, int i) {
        super();

        this.kind = i;
        this.target = obj;
    }

    @Override
    public final boolean isOnCancelling() {
        return false;
    }

    @Override
    public final void handle(Throwable th) {
        switch (kind) {
            case 0:
                ((DisposableResource) target).dispose();
                return;
            case 1:
                ((Function1) target).invoke(th);
                return;
            default:
                // For this branch the target must be an AwaitingContinuation, or the cast throws
                // ClassCastException.
                ResumableContinuation continuation = (AwaitingContinuation) target;
                JobStateHolder job = getJob();
                // The job state is read directly. A FailedState resumes the continuation with its
                // cause as a failure; any other state is unboxed and resumed as a success value.
                Object obj = JobStateHolder.STATE.get(job);
                if (obj instanceof FailedState) {
                    Result.Companion companion = Result.Companion;
                    continuation.resumeWith(Result.constructor_impl(ResultKt.createFailure(((FailedState) obj).cause)));
                    return;
                } else {
                    Result.Companion companion2 = Result.Companion;
                    continuation.resumeWith(Result.constructor_impl(StateHelpers.unboxState(obj)));
                    return;
                }
        }
    }
}
