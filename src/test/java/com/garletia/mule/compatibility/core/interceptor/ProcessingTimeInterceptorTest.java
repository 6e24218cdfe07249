/*
 * Checks that ProcessingTimeInterceptor adds the wrapped processor's elapsed time to the flow
 * statistics both when the processor returns and when it throws, using a processor that sleeps 50
 * ms and fails for the payload "fail".
 */
package com.garletia.mule.compatibility.core.interceptor;

import static com.garletia.mule.compatibility.example.CompatibilityExample.event;
import static com.garletia.mule.compatibility.example.CompatibilityExample.flow;
import static com.garletia.mule.compatibility.example.CompatibilityExample.startContext;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.event.CoreEvent;

public class ProcessingTimeInterceptorTest {

  @Test
  public void recordsTheTimeOfTheWrappedProcessorEvenWhenItThrows() throws Exception {
    Flow flow = flow(startContext(), "timed");
    DefaultMuleException failure = new DefaultMuleException("failed");
    ProcessingTimeInterceptor interceptor = new ProcessingTimeInterceptor(event -> {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      if (event.getMessage().getPayload().getValue().equals("fail")) {
        throw failure;
      }
      return event;
    });

    CoreEvent event = event(flow, "ok", null);
    assertSame(event, interceptor.process(event));
    long afterSuccess = flow.getStatistics().getTotalProcessingTime();
    // flow() enabled statistics, so the total already holds at least the 50 ms sleep.
    assertTrue(afterSuccess >= 50);

    // The caller gets the very exception instance that was thrown, so the interceptor passes it on
    // unwrapped.
    assertSame(failure, assertThrows(DefaultMuleException.class, () -> interceptor.process(event(flow, "fail", null))));
    // A failing run still adds its time: the second 50 ms sleep raises the total past the earlier
    // value plus 50.
    assertTrue(flow.getStatistics().getTotalProcessingTime() >= afterSuccess + 50);
  }
}
