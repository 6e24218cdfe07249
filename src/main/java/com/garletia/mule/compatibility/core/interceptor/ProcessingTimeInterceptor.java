package com.garletia.mule.compatibility.core.interceptor;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.processor.InternalProcessor;

/**
 * Keeps track of the time spent processing events.
 * <p/>
 * When processing ends, the elapsed time since the start is added as a flow execution branch time to the processing time
 * held by the event's context, if it has one.
 */
public class ProcessingTimeInterceptor extends AbstractEnvelopeInterceptor implements InternalProcessor {

  public ProcessingTimeInterceptor() {}

  public ProcessingTimeInterceptor(Processor next) {
    setListener(next);
  }

  /**
   * Returns the event unchanged, since only last records time.
   */
  @Override
  public CoreEvent before(CoreEvent event) {
    return event;
  }

  @Override
  public CoreEvent after(CoreEvent event) {
    return event;
  }

  /**
   * Passes the start time itself, not a duration. If the context holds no processing time, nothing
   * is recorded. The cast throws if the context is not a BaseEventContext.
   */
  @Override
  public CoreEvent last(CoreEvent event, long startTime, boolean exceptionWasThrown) {
    ((BaseEventContext) event.getContext()).getProcessingTime()
        .ifPresent(time -> time.addFlowExecutionBranchTime(startTime));

    return event;
  }
}
