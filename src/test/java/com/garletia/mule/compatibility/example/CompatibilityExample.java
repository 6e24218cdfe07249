/*
 * Sets up a standalone Mule context for the compatibility processors, provides the builders that
 * the tests import, and in main chains the processors in four steps and prints each result.
 * startContext must run before the others: it binds a JavaObjectSerializer to the context and
 * fills the registry with PathExpressionLanguage, an expression manager, an initial-state manager
 * and a processing-time watcher. flow and event then give each processor a named flow with
 * statistics on, and an event whose message carries the payload and attributes. make runs a
 * processor's lifecycle before it is used.
 */
package com.garletia.mule.compatibility.example;

import com.garletia.mule.compatibility.core.interceptor.ProcessingTimeInterceptor;
import com.garletia.mule.compatibility.core.processor.simple.AddSessionVariableProcessor;
import com.garletia.mule.compatibility.core.processor.simple.AttributesToInboundPropertiesProcessor;
import com.garletia.mule.compatibility.core.processor.simple.MultipartToVarsProcessor;
import com.garletia.mule.compatibility.core.processor.simple.OutboundPropertiesToVarProcessor;
import com.garletia.mule.compatibility.core.processor.simple.RemoveSessionVariableProcessor;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.mule.runtime.api.deployment.management.ComponentInitialStateManager;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.bootstrap.ArtifactType;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.context.MuleContextAware;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.event.EventContextFactory;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.internal.context.DefaultMuleContextBuilder;
import org.mule.runtime.core.internal.context.MuleContextWithRegistries;
import org.mule.runtime.core.internal.el.DefaultExpressionManager;
import org.mule.runtime.core.internal.management.stats.DefaultProcessingTimeWatcher;
import org.mule.runtime.core.internal.registry.MuleRegistry;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;

import stub.el.PathExpressionLanguage;

/**
 * Does the Mule runtime's part for these processors: a context, its registry, a flow and events from the real mule-core
 * classes, with the expression language stand-in from stubs/. Then runs each processor once and prints what it made.
 */
public class CompatibilityExample {

  /**
   * Each call builds a new, separate context; the tests share one per class.
   */
  public static MuleContext startContext() throws Exception {
    DefaultMuleContextBuilder builder = new DefaultMuleContextBuilder(ArtifactType.APP);
    JavaObjectSerializer serializer = new JavaObjectSerializer();
    builder.setObjectSerializer(serializer);
    MuleContext context = builder.buildMuleContext();
    // The context is built holding the serializer, and only then can the serializer be given the
    // context, so these two steps keep this order.
    serializer.setMuleContext(context);

    MuleRegistry registry = ((MuleContextWithRegistries) context).getRegistry();
    // Registered before the expression manager is injected, so that it is already in the registry
    // when injection runs.
    registry.registerObject("_expressionLanguageStandIn", new PathExpressionLanguage());
    DefaultExpressionManager expressionManager = new DefaultExpressionManager();
    context.getInjector().inject(expressionManager);
    // Initialised by hand before it is registered, because registerObject here is not relied on to
    // run its lifecycle.
    expressionManager.initialise();
    registry.registerObject("_muleExpressionManager", expressionManager);
    // An empty anonymous body compiles only because every method of the interface has a default.
    registry.registerObject("_muleComponentInitialStateManager", new ComponentInitialStateManager() {});
    registry.registerObject("_muleProcessingTimeWatcher", new DefaultProcessingTimeWatcher());
    // Context statistics are turned on here, and flow() turns on each flow's own statistics, where
    // the tests read processing time.
    context.getStatistics().setEnabled(true);
    return context;
  }

  public static Flow flow(MuleContext context, String name) {
    Flow flow = Flow.builder(name, context).build();
    flow.getStatistics().setEnabled(true);
    return flow;
  }

  public static CoreEvent event(Flow flow, Object payload, Object attributes) {
    // Every event gets a new event context located at the flow's name. Attributes may be null, as
    // most tests pass, and otherwise carry headers or parts maps.
    return CoreEvent.builder(EventContextFactory.create(flow, DefaultComponentLocation.fromSingleComponent(flow.getName())))
        .message(Message.builder().value(payload).attributesValue(attributes).build()).build();
  }

  /** Makes a processor, its attributes already set, as the runtime does. */
  public static <T extends Processor> T make(MuleContext context, T processor) throws Exception {
    ((MuleContextAware) processor).setMuleContext(context);
    // Order: context, then injection, then initialise, then start. A processor implementing
    // neither lifecycle interface skips those steps, and one that is not MuleContextAware fails
    // with ClassCastException on the cast above.
    context.getInjector().inject(processor);
    if (processor instanceof Initialisable) {
      ((Initialisable) processor).initialise();
    }
    if (processor instanceof Startable) {
      ((Startable) processor).start();
    }
    // Returns the same instance, typed as the caller's class, so that making and using a processor
    // fit in one expression.
    return processor;
  }

  public static void main(String[] args) throws Exception {
    MuleContext context = startContext();
    Flow flow = flow(context, "example");

    // 1. A session variable, then the outbound properties with the session, timed by the interceptor
    AddSessionVariableProcessor addSessionVariable = new AddSessionVariableProcessor();
    addSessionVariable.setIdentifier("orderId");
    addSessionVariable.setValue("A-1001");
    make(context, addSessionVariable);
    OutboundPropertiesToVarProcessor outboundToVar = make(context, new OutboundPropertiesToVarProcessor());
    // The interceptor times both processors as one wrapped step, and the session variable set by
    // the first is what the second encodes into MULE_SESSION.
    ProcessingTimeInterceptor interceptor =
        make(context, new ProcessingTimeInterceptor(e -> outboundToVar.process(addSessionVariable.process(e))));
    CoreEvent first = interceptor.process(event(flow, "order", null));
    // Unchecked cast: the variable's value is a map of property name to TypedValue.
    Map<String, TypedValue<?>> outbound = (Map<String, TypedValue<?>>) first.getVariables()
        .get("compatibility_outboundProperties").getValue();
    System.out.println("1. compatibility_outboundProperties: " + show(outbound));
    System.out.println("   flow processing time (ms): " + flow.getStatistics().getTotalProcessingTime());

    // 2. Those outbound properties arrive as headers of a second message, with one header of its own
    Map<String, Serializable> headers = new HashMap<>();
    // Each TypedValue is unwrapped to its raw value so the headers hold plain values, the encoded
    // MULE_SESSION among them.
    outbound.forEach((name, value) -> headers.put(name, (Serializable) value.getValue()));
    headers.put("X-Request-Source", "example");
    // A new event starts with a new session, so any orderId it shows must come from the
    // MULE_SESSION header.
    CoreEvent second = make(context, new AttributesToInboundPropertiesProcessor())
        .process(event(flow, "order", Collections.singletonMap("headers", headers)));
    System.out.println("2. compatibility_inboundProperties: " + show(second.getVariables().get("compatibility_inboundProperties")));
    System.out.println("   compatibility_sessionVars: " + show(second.getVariables().get("compatibility_sessionVars")));

    // 3. Session variables removed by a wildcard
    RemoveSessionVariableProcessor removeSessionVariable = new RemoveSessionVariableProcessor();
    removeSessionVariable.setIdentifier("order*");
    make(context, removeSessionVariable);
    // Prints orderId, restored from the header, before the wildcard removal.
    System.out.println("3. session variables before: " + ((PrivilegedEvent) second).getSession().getPropertyNamesAsSet());
    CoreEvent third = removeSessionVariable.process(second);
    System.out.println("   session variables after 'order*' is removed: " + ((PrivilegedEvent) third).getSession().getPropertyNamesAsSet());

    // 4. A multipart payload: the first part becomes the payload, the named or matching parts become variables
    for (String partName : new String[] {"invoice", "*"}) {
      MultipartToVarsProcessor multipartToVars = new MultipartToVarsProcessor();
      multipartToVars.setPartName(partName);
      CoreEvent fourth = make(context, multipartToVars).process(event(flow, multipart(), null));
      System.out.println("4. partName '" + partName + "': payload " + show(fourth.getMessage().getPayload()));
      fourth.getVariables().forEach((name, value) -> System.out.println("   " + name + ": " + show(value)));
    }
  }

  /**
   * Recurses through TypedValues and maps so that nested values print with their media types;
   * anything else goes through String.valueOf, so null prints as "null".
   */
  private static String show(Object value) {
    if (value instanceof TypedValue) {
      TypedValue<?> typed = (TypedValue<?>) value;
      return show(typed.getValue()) + " (" + typed.getDataType().getMediaType() + ")";
    }
    if (value instanceof Map) {
      StringJoiner entries = new StringJoiner(", ", "{", "}");
      ((Map<?, ?>) value).forEach((name, entry) -> entries.add(name + "=" + show(entry)));
      return entries.toString();
    }
    return String.valueOf(value);
  }

  private static Map<String, Object> multipart() {
    // LinkedHashMap keeps note first, and the first part is the one taken as payload.
    Map<String, Object> parts = new LinkedHashMap<>();
    parts.put("note", part("text/plain", "Please ship by Friday"));
    parts.put("invoice", part("application/json", "{\"total\": 42}"));
    parts.put("label", part("text/csv", "sku,qty;A7,2"));
    Map<String, Object> payload = new HashMap<>();
    payload.put("parts", parts);
    return payload;
  }

  /**
   * Each part is a map holding headers with Content-Type plus content, the shape reached by paths
   * such as payload.parts[partName].content; the headers map is a new HashMap, so it can be
   * changed.
   */
  public static Map<String, Object> part(String contentType, String content) {
    Map<String, Object> part = new HashMap<>();
    part.put("headers", new HashMap<>(Collections.singletonMap("Content-Type", contentType)));
    part.put("content", content);
    return part;
  }
}
