/*
 * Turns a Mule event's attributes into legacy inbound properties by running a DataWeave script,
 * then rebuilds the event with those properties, an outbound correlation id and case-insensitive
 * variable copies. initialise loads the script text from the application class loader, start
 * validates it, and process evaluates it for each event, so process relies on both having run
 * first. When the evaluated properties or a VM transport payload carry a session, that session is
 * decoded, merged into the event's session and also exposed as a variable.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import com.garletia.mule.compatibility.core.message.LegacyMessageBuilder;
import com.garletia.mule.compatibility.core.message.LegacyMessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.mule.runtime.api.el.ValidationResult;
import org.mule.runtime.api.el.validation.ValidationMessage;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.CaseInsensitiveMapWrapper;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.expression.InvalidExpressionException;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.privileged.event.MuleSession;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

public class AttributesToInboundPropertiesProcessor extends MigrationSupportProcessor implements Startable {

  /**
   * Default classpath location of the script; initialise uses it unless a system property names
   * another resource.
   */
  private static final String ATTRIBUTES_TO_INBOUND_PROPERTIES_DW = "migration/attributes2inboundProperties.dwl";

  /**
   * Script source text, filled by initialise or the setter; it stays null until one of them runs,
   * and both start and process read it.
   */
  private String attributes2inboundPropertiesExpr;

  public CoreEvent process(CoreEvent event) throws MuleException {
    // The cast assumes the script yields a map of names to values; keys are later matched both
    // exactly and ignoring case.
    TypedValue<Map<String, Serializable>> inboundPropertiesValue = (TypedValue<Map<String, Serializable>>) expressionManager.evaluate(attributes2inboundPropertiesExpr,
                                                                                              DataType.builder()
                                                                                                  .asMapTypeBuilder()
                                                                                                  .keyType(String.class)
                                                                                                  .valueType(Serializable.class)
                                                                                                  .build(),
                                                                                              event.asBindingContext());
    LegacyMessageBuilder messageBuilder = new LegacyMessageBuilder(event.getMessage());
    boolean hasSession = false;

    // Case-insensitive view published as a variable, so a lookup of "mule_session" finds an entry
    // stored as "MULE_SESSION".
    CaseInsensitiveMapWrapper wrapper = new CaseInsensitiveMapWrapper();

    for (Map.Entry<String, Serializable> entry : inboundPropertiesValue.getValue().entrySet()) {
      messageBuilder.addInboundProperty(entry.getKey(), entry.getValue());
      wrapper.put(entry.getKey(), entry.getValue());

      // Any casing of the session key counts, and it is only flagged here; decoding waits until
      // the message is built.
      if (entry.getKey().equalsIgnoreCase("MULE_SESSION")) {
        hasSession = true;
      }
    }

    // This lookup uses the exact key, so a differently cased or absent correlation id adds a null
    // value.
    messageBuilder.addOutboundProperty("MULE_CORRELATION_ID", inboundPropertiesValue.getValue().get("MULE_CORRELATION_ID"));

    TypedValue<Object> originalPayload = event.getMessage().getPayload();
    // A VM transport payload is a wrapper map whose real payload, media type and session sit under
    // the "payload", "mimeType" and "session" keys.
    if (isVmTransportMode(originalPayload.getValue())) {
      Map<String, Object> value = (Map<String, Object>) originalPayload.getValue();
      Object payloadValue = value.get("payload");

      // The data type is inferred from the unwrapped value, with the media type taken from the
      // wrapper's "mimeType" entry.
      messageBuilder.payload(new TypedValue(payloadValue, DataType.builder().fromObject(payloadValue).mediaType((String) value.get("mimeType")).build()));

      if (value.containsKey("session")) {
        hasSession = true;
        // This is added after the script's properties, so a session in the VM wrapper is added on
        // top of any MULE_SESSION the script produced.
        messageBuilder.addInboundProperty("MULE_SESSION",
                                          (Serializable) value.get("session"));
      }
    }

    Message message = messageBuilder.build();

    // The second pass fills the view from the built message, so entries added after the first
    // loop, such as the VM session, also show up.
    for (String inboundPropName : LegacyMessageUtils.getInboundPropertyNames(message)) {
      wrapper.put(inboundPropName, LegacyMessageUtils.getInboundProperty(message, inboundPropName));
    }

    PrivilegedEvent.Builder eventBuilder = PrivilegedEvent.builder(event)
            .message(message)
            .addVariable("compatibility_inboundProperties", wrapper);

    if (hasSession) {
      // The session mode chosen for this event decides how the MULE_SESSION property of the new
      // message is decoded.
      MuleSession session = resolveSessionMode(event).in(message, muleContext);

      ((PrivilegedEvent) event).getSession().merge(session);

      // Built after the merge, so the variable reflects the merged session as it now stands.
      CaseInsensitiveMapWrapper sessionVarsWrapper = new CaseInsensitiveMapWrapper();
      for (String sessionVarName : ((PrivilegedEvent) event).getSession().getPropertyNamesAsSet()) {
        sessionVarsWrapper.put(sessionVarName, ((PrivilegedEvent) event).getSession().getProperty(sessionVarName));
      }

      eventBuilder = eventBuilder.session(((PrivilegedEvent) event).getSession()).addVariable("compatibility_sessionVars", sessionVarsWrapper);
    }

    return eventBuilder.build();
  }

  @Override
  public void initialise() throws InitialisationException {
    // A system property can point at another script resource; without it the default path is used.
    final String dwlScript =
        System.getProperty("mule.attributes2inboundProperties.dwl.override", ATTRIBUTES_TO_INBOUND_PROPERTIES_DW);
    ClassLoader appClassLoader = muleContext.getExecutionClassLoader();
    // Fails at initialisation when the resource is missing, instead of failing on the first event.
    if (appClassLoader.getResource(dwlScript) == null) {
      throw new InitialisationException(I18nMessageFactory.createStaticMessage(
                                                            "'%s' script not found in application. It should have been generated by the migration assistant. "
                                                                + "This component is of no use on a project that was not generated by the migration assistant.",
                                                            dwlScript),
                                        this);
    }

    // try-with-resources closes the stream; read errors become an InitialisationException.
    try (InputStream is = appClassLoader.getResourceAsStream(dwlScript)) {
      setAttributes2inboundPropertiesExpr(IOUtils.toString(is));
    } catch (IOException e) {
      throw new InitialisationException(e, this);
    }
  }

  @Override
  public void start() throws MuleException {
    // Validating at start makes a bad script stop startup rather than failing per message.
    ValidationResult result = expressionManager.validate(attributes2inboundPropertiesExpr);
    if (!result.isSuccess()) {
      DefaultMuleException me =
          new DefaultMuleException(new InvalidExpressionException(attributes2inboundPropertiesExpr,
                                                                  result.errorMessage()
                                                                      .orElseGet(() -> String
                                                                          .format("Invalid 'expression' found for component [%s]",
                                                                                  getLocation().getLocation()))));
      // Messages are numbered from zero, so two messages produce "Validation Message [0]" and
      // "Validation Message [1]".
      int i = 0;
      for (ValidationMessage validationMessage : result.messages()) {
        me.addInfo("Validation Message [" + i++ + "]", validationMessage.getMessage());
      }

      throw me;
    }
  }

  public void setAttributes2inboundPropertiesExpr(String attributes2inboundPropertiesExpr) {
    this.attributes2inboundPropertiesExpr = attributes2inboundPropertiesExpr;
  }

  public boolean isVmTransportMode(Object payload) {
    // Only a Boolean true under "_vmTransportMode" counts; a missing flag or the string "true"
    // does not.
    return payload instanceof Map && Boolean.TRUE.equals(((Map) payload).get("_vmTransportMode"));
  }
}
