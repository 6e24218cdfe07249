package com.garletia.mule.compatibility.core.interceptor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.processor.AbstractInterceptingMessageProcessor;

/**
 * Wraps the next processor: {@link #before} runs ahead of it, {@link #after} once it returns, and {@link #last} in every
 * case, told whether something threw. An exception still reaches the caller.
 */
public abstract class AbstractEnvelopeInterceptor extends AbstractInterceptingMessageProcessor {

  public abstract CoreEvent before(CoreEvent event) throws MuleException;

  public abstract CoreEvent after(CoreEvent event) throws MuleException;

  public abstract CoreEvent last(CoreEvent event, long startTime, boolean exceptionWasThrown) throws MuleException;

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    long startTime = System.currentTimeMillis();
    boolean exceptionWasThrown = true;
    CoreEvent current = event;
    try {
      current = before(current);
      current = processNext(current);
      current = after(current);
      exceptionWasThrown = false;
      return current;
    } finally {
      last(current, startTime, exceptionWasThrown);
    }
  }
}
