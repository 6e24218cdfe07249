/*
 * Exercises the compatibility processors against one context and flow shared by the class. Each
 * helper builds a processor through make, sets its attributes, and runs it on a fresh event, and
 * each test asserts on the resulting message, variables or session. The session hand-off is tested
 * end to end: encodedSession produces the MULE_SESSION text as OutboundPropertiesToVarProcessor
 * writes it, and the inbound tests feed that text back as a header or as a VM envelope field.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import static com.garletia.mule.compatibility.example.CompatibilityExample.event;
import static com.garletia.mule.compatibility.example.CompatibilityExample.flow;
import static com.garletia.mule.compatibility.example.CompatibilityExample.make;
import static com.garletia.mule.compatibility.example.CompatibilityExample.part;
import static com.garletia.mule.compatibility.example.CompatibilityExample.startContext;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.compatibility.core.message.LegacyMessageUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.streaming.bytes.ByteArrayCursorStreamProvider;
import org.mule.runtime.core.internal.streaming.object.ListCursorIteratorProvider;
import org.mule.runtime.core.privileged.event.MuleSession;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

public class CompatibilityProcessorsTest {

  /**
   * Set once in startHost and used by every test; tests change state only on their own events or
   * on a system property they clear.
   */
  private static MuleContext context;
  private static Flow flow;

  @BeforeClass
  public static void startHost() throws Exception {
    context = startContext();
    flow = flow(context, "processors");
  }

  /**
   * A missing variable makes get return null and this throws NullPointerException, so it is used
   * only for variables a test expects.
   */
  private static Object var(CoreEvent event, String name) {
    return event.getVariables().get(name).getValue();
  }

  /**
   * Most callers pass null, and outboundPropertiesToVarWritesTheSession expects MULE_SESSION to be
   * written in that case.
   */
  private static CoreEvent outbound(CoreEvent event, String sessionMode) throws Exception {
    OutboundPropertiesToVarProcessor processor = new OutboundPropertiesToVarProcessor();
    processor.setSessionMode(sessionMode);
    return make(context, processor).process(event);
  }

  /**
   * compatibility_outboundProperties maps property names to TypedValue, so the session text is
   * unwrapped from its entry.
   */
  private static Serializable outboundSession(CoreEvent event) {
    return (Serializable) ((TypedValue<?>) ((Map<?, ?>) var(event, "compatibility_outboundProperties"))
        .get("MULE_SESSION")).getValue();
  }

  /** The MULE_SESSION value that a flow holding session variable orderId sends on. */
  private static Serializable encodedSession() throws Exception {
    // The orderId set here is what the inbound tests expect back as A-1001 in
    // compatibility_sessionVars.
    CoreEvent event = event(flow, "payload", null);
    session(event).setProperty("orderId", "A-1001");
    return outboundSession(outbound(event, null));
  }

  /**
   * Headers go under the "headers" key of the attributes map, the shape from which the processor
   * is expected to take inbound properties.
   */
  private static CoreEvent inbound(Object payload, Map<String, Serializable> headers) throws Exception {
    return make(context, new AttributesToInboundPropertiesProcessor())
        .process(event(flow, payload, Collections.singletonMap("headers", headers)));
  }

  /**
   * The value may be a literal or an expression: addOfNullValueRemovesBoth passes #[vars.nothing].
   */
  private static CoreEvent add(CoreEvent event, String value) throws Exception {
    AddSessionVariableProcessor processor = new AddSessionVariableProcessor();
    processor.setIdentifier("orderId");
    processor.setValue(value);
    return make(context, processor).process(event);
  }

  /**
   * Events from CompatibilityExample.event are cast to PrivilegedEvent to reach the session, which
   * tests set properties on in place.
   */
  private static MuleSession session(CoreEvent event) {
    return ((PrivilegedEvent) event).getSession();
  }

  @Test
  public void outboundPropertiesToVarWritesTheSession() throws Exception {
    CoreEvent result = outbound(event(flow, "payload", null), null);

    Object sessionProperty = LegacyMessageUtils.getOutboundProperty(result.getMessage(), "MULE_SESSION");
    // The outbound property is the encoded text, a String, and the variable entry carries the same
    // value.
    assertTrue(sessionProperty instanceof String);
    assertEquals(sessionProperty, outboundSession(result));
  }

  @Test
  public void attributesBecomeInboundPropertiesAndRestoreTheSession() throws Exception {
    Map<String, Serializable> headers = new HashMap<>();
    headers.put("X-Source", "test");
    // The session travels as an ordinary header, next to X-Source.
    headers.put("MULE_SESSION", encodedSession());

    CoreEvent result = inbound("payload", headers);

    assertEquals("test", LegacyMessageUtils.getInboundProperty(result.getMessage(), "X-Source"));
    assertEquals("test", ((Map<?, ?>) var(result, "compatibility_inboundProperties")).get("X-Source"));
    // The session decoded from the header appears as the map compatibility_sessionVars.
    assertEquals("A-1001", ((Map<?, ?>) var(result, "compatibility_sessionVars")).get("orderId"));
  }

  @Test
  public void vmTransportModeUnwrapsPayloadAndSession() throws Exception {
    Map<String, Object> payload = new HashMap<>();
    // The _vmTransportMode flag marks the payload as a VM envelope: the processor is expected to
    // replace the payload with its payload field under mimeType and restore the session from its
    // session field.
    payload.put("_vmTransportMode", true);
    payload.put("payload", "hello");
    payload.put("mimeType", "text/plain");
    payload.put("session", encodedSession());

    CoreEvent result = inbound(payload, new HashMap<>());

    assertEquals("hello", result.getMessage().getPayload().getValue());
    assertEquals("text/plain", result.getMessage().getPayload().getDataType().getMediaType().toRfcString());
    assertEquals("A-1001", ((Map<?, ?>) var(result, "compatibility_sessionVars")).get("orderId"));
  }

  @Test
  public void missingOrRejectedMigrationScriptFails() throws Exception {
    // Points the migration script at a resource that does not exist; making the processor must
    // fail with a message naming that path.
    System.setProperty("mule.attributes2inboundProperties.dwl.override", "migration/absent.dwl");
    try {
      InitialisationException e = assertThrows(InitialisationException.class,
                                                () -> make(context, new AttributesToInboundPropertiesProcessor()));
      assertTrue(e.getMessage().contains("migration/absent.dwl"));
    } finally {
      // Cleared in finally so that a failed assertion cannot leave later tests reading the absent
      // script.
      System.clearProperty("mule.attributes2inboundProperties.dwl.override");
    }

    AttributesToInboundPropertiesProcessor processor = make(context, new AttributesToInboundPropertiesProcessor());
    // The processor is already started by make. A trailing operator makes the expression fail
    // validation, and starting again must raise a MuleException.
    processor.setAttributes2inboundPropertiesExpr("attributes.headers +");
    assertThrows(MuleException.class, processor::start);
  }

  @Test
  public void sessionModeIsALiteralOrAnExpression() throws Exception {
    // vars.mode holds SERIALIZE, so the expression form resolves to an accepted mode.
    CoreEvent event = CoreEvent.builder(event(flow, "payload", null)).addVariable("mode", "SERIALIZE").build();

    outbound(event, "KEEP");
    outbound(event, "#[vars.mode]");
    // An unrecognised literal fails with IllegalArgumentException, either when the processor is
    // made or when it runs.
    assertThrows(IllegalArgumentException.class, () -> outbound(event, "UNKNOWN"));
  }

  @Test
  public void consumeStreamsReadsAByteStreamIntoBytes() throws Exception {
    ByteArrayCursorStreamProvider stream = new ByteArrayCursorStreamProvider("streamed".getBytes());

    // With default settings a byte cursor stream payload is read into a byte array with the same
    // content.
    CoreEvent consumed = outbound(event(flow, stream, null), null);
    assertArrayEquals("streamed".getBytes(), (byte[]) consumed.getMessage().getPayload().getValue());

    OutboundPropertiesToVarProcessor processor = new OutboundPropertiesToVarProcessor();
    // With consumeStreams off, the same provider instance passes through untouched.
    processor.setConsumeStreams(false);
    assertSame(stream, make(context, processor).process(event(flow, stream, null)).getMessage().getPayload().getValue());

    // Object streams are left alone even by default: the iterator provider comes back as the same
    // instance.
    CursorIteratorProvider records = new ListCursorIteratorProvider(Arrays.asList("A7", "B2"));
    assertSame(records, outbound(event(flow, records, null), null).getMessage().getPayload().getValue());
  }

  @Test
  public void addSetsSessionPropertyAndFlowVariable() throws Exception {
    CoreEvent result = add(event(flow, "payload", null), "A-1001");

    assertEquals("A-1001", session(result).getProperty("orderId"));
    assertEquals("A-1001", var(result, "orderId"));
  }

  @Test
  public void addOfNullValueRemovesBoth() throws Exception {
    // #[vars.nothing] evaluates to null, and a null value must clear both the session property and
    // the flow variable that the first add set.
    CoreEvent result = add(add(event(flow, "payload", null), "A-1001"), "#[vars.nothing]");

    assertNull(session(result).getProperty("orderId"));
    assertFalse(result.getVariables().containsKey("orderId"));
  }

  @Test
  public void removeWithWildcardKeepsTheOthers() throws Exception {
    CoreEvent event = event(flow, "payload", null);
    session(event).setProperty("orderId", "A-1001");
    session(event).setProperty("orderDate", "2026-12-17");
    session(event).setProperty("region", "EU");
    RemoveSessionVariableProcessor processor = new RemoveSessionVariableProcessor();
    // order* matches orderId and orderDate but not region.
    processor.setIdentifier("order*");

    CoreEvent result = make(context, processor).process(event);

    assertEquals(Collections.singleton("region"), session(result).getPropertyNamesAsSet());
  }

  @Test
  public void firstPartIsThePayloadAndWildcardMatchesBecomeVariables() throws Exception {
    // LinkedHashMap keeps insertion order, and that order decides the first part: invoiceNote
    // becomes the payload.
    Map<String, Object> parts = new LinkedHashMap<>();
    parts.put("invoiceNote", part("text/plain", "note"));
    parts.put("invoice", part("application/json", "{}"));
    parts.put("image", part("image/png", "png"));
    parts.put("label", part("text/csv", "a,b"));
    MultipartToVarsProcessor processor = new MultipartToVarsProcessor();
    // i* matches invoiceNote, invoice and image, yet the assertions expect only att_invoice and
    // att_image: the first part, taken as payload, is not also a variable here, and label matches
    // nothing.
    processor.setPartName("i*");

    CoreEvent result = make(context, processor).process(event(flow, Collections.singletonMap("parts", parts), null));

    assertEquals("note", result.getMessage().getPayload().getValue());
    assertEquals("text/plain", result.getMessage().getPayload().getDataType().getMediaType().toRfcString());
    assertEquals(new HashSet<>(Arrays.asList("att_invoice", "att_image")), result.getVariables().keySet());
    TypedValue<?> image = result.getVariables().get("att_image");
    assertEquals("png", image.getValue());
    assertEquals("image/png", image.getDataType().getMediaType().toRfcString());

    // Naming the first part exactly does turn it into a variable too, unlike the wildcard case
    // above.
    processor.setPartName("invoiceNote");
    result = make(context, processor).process(event(flow, Collections.singletonMap("parts", parts), null));
    assertEquals("note", var(result, "att_invoiceNote"));
  }
}
