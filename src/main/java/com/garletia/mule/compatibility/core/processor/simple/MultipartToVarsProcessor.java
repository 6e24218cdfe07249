/*
 * Splits a multipart payload into the event: the first part replaces the payload, and other named
 * parts are copied into flow variables prefixed with "att_". The parts map comes from a DataWeave
 * expression, and each variable's content is read through a second expression bound to the part
 * name. setPartName must run before initialise, since both evaluators are created there and
 * initialise dereferences one of them.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import static java.util.stream.Collectors.toList;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.util.WildcardAttributeEvaluator;
import org.mule.runtime.core.privileged.util.AttributeEvaluator;

public class MultipartToVarsProcessor extends MigrationSupportProcessor {

  private AttributeEvaluator attachmentNameEvaluator;
  private WildcardAttributeEvaluator wildcardAttachmentNameEvaluator;

  @Override
  public void initialise() throws InitialisationException {
    attachmentNameEvaluator.initialize(muleContext.getExpressionManager());
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {

    // The cast assumes the evaluated map is a LinkedHashMap; its insertion order is what makes
    // "first part" meaningful.
    LinkedHashMap<String, Serializable> parts =
        (LinkedHashMap<String, Serializable>) expressionManager
            .evaluate("dw:payload.parts",
                      DataType
                          .builder().asMapTypeBuilder()
                          .keyType(String.class)
                          .valueType(Serializable.class)
                          .build(),
                      event.asBindingContext())
            .getValue();
    CoreEvent.Builder eventBuilder = CoreEvent.builder(event);
    // The first part becomes the message payload; a wildcard matches the remaining parts
    Map<String, Object> firstPart = (Map<String, Object>) parts.values().iterator().next();
    // A part without a headers map makes this throw NullPointerException; a missing Content-Type
    // header gives a null media type.
    String payloadContentType = (String) ((Map<String, Object>) firstPart.get("headers")).get("Content-Type");
    eventBuilder.message(Message.builder(event.getMessage())
        .payload(new TypedValue(firstPart.get("content"),
                                DataType.builder().mediaType(payloadContentType).build()))
        .build());

    try {
      // With parts keyed a, b and c, only b and c are offered to the wildcard; each matched name m
      // becomes variable att_m.
      if (wildcardAttachmentNameEvaluator.hasWildcards()) {
        wildcardAttachmentNameEvaluator.processValues(parts.keySet().stream().skip(1).collect(toList()),
                                                      matchedValue -> addVariable(eventBuilder, matchedValue, parts, event));
        return eventBuilder.build();
      } else {
        // The resolved name is not filtered, so it may name the first part as well.
        String attachmentName = (String) attachmentNameEvaluator.resolveValue(event);
        return addVariable(eventBuilder, attachmentName, parts, event).build();
      }
    } catch (Exception e) {
      // Any failure while adding variables, including a missing part, is wrapped as a
      // MuleException.
      throw new DefaultMuleException(e);
    }
  }

  /**
   * Looks the part up by name and fails with NullPointerException if it is absent, then types the
   * variable with the part's own Content-Type.
   */
  private CoreEvent.Builder addVariable(CoreEvent.Builder eventBuilder, String matchedValue,
                                        LinkedHashMap<String, Serializable> parts, CoreEvent event) {
    Map<String, Object> part = (Map<String, Object>) parts.get(matchedValue);
    String contentType = (String) ((Map<String, Object>) part.get("headers")).get("Content-Type");
    DataType dataType = DataType.builder().mediaType(contentType).build();
    return eventBuilder
        .addVariable("att_" + matchedValue, expressionManager
            .evaluate("dw:payload.parts[partName].content",
                      dataType,
                      BindingContext.builder(event.asBindingContext())
                          .addBinding("partName", new TypedValue<>(matchedValue, DataType.STRING))
                          .build())
            .getValue(),
                     dataType);
  }

  public void setPartName(String attachmentName) {
    // Both evaluators are built from the same text, so process can choose the path by whether it
    // contains wildcards.
    this.attachmentNameEvaluator = new AttributeEvaluator(attachmentName, DataType.STRING);
    this.wildcardAttachmentNameEvaluator = new WildcardAttributeEvaluator(attachmentName);
  }
}
