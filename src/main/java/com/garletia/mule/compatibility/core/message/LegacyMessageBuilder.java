/*
 * Wraps an InternalMessage.Builder in a fluent chain: each setter delegates and returns this, so
 * the payload and the inbound and outbound properties can be set in one expression before build()
 * hands back the result.
 */
package com.garletia.mule.compatibility.core.message;

import java.io.Serializable;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.internal.message.InternalMessage;

/**
 * Builds a {@link Message} that also carries inbound and outbound properties.
 */
public class LegacyMessageBuilder {

  private final InternalMessage.Builder builder;

  public LegacyMessageBuilder(Message message) {
    // The builder starts as a copy of the given message, so anything not set here keeps that
    // message's value.
    builder = InternalMessage.builder(message);
  }

  public LegacyMessageBuilder payload(TypedValue<?> payload) {
    builder.payload(payload);
    return this;
  }

  public LegacyMessageBuilder addInboundProperty(String key, Serializable value) {
    builder.addInboundProperty(key, value);
    return this;
  }

  public LegacyMessageBuilder addOutboundProperty(String key, Serializable value) {
    builder.addOutboundProperty(key, value);
    return this;
  }

  public Message build() {
    return builder.build();
  }
}
