/*
 * Moves a MuleSession between messages as text. Storing serializes the session with the context's
 * external-protocol serializer, Base64-encodes the bytes and adds them to a builder as an outbound
 * property. Retrieving reads the same name from the inbound properties and reverses both steps.
 * The two ends meet only when the sender's outbound properties become the receiver's inbound ones.
 */
package com.garletia.mule.compatibility.core.session;

import com.garletia.mule.compatibility.core.message.LegacyMessageUtils;

import java.io.Serializable;
import java.util.Base64;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.message.InternalMessage;
import org.mule.runtime.core.privileged.event.MuleSession;

/**
 * Carries a {@link MuleSession} in the {@code MULE_SESSION} property, serialized by the context's object serializer and
 * Base64-encoded.
 */
public class SerializeAndEncodeSessionHandler {

  private static final String MULE_SESSION_PROPERTY = "MULE_SESSION";

  /**
   * Returns a builder rather than a message, so the caller can add more before building.
   */
  public Message.Builder storeSessionInfoToMessageBuilder(MuleSession session, Message message, MuleContext context)
      throws MuleException {
    byte[] serialized = context.getObjectSerializer().getExternalProtocol().serialize(session);
    return InternalMessage.builder(message)
        .addOutboundProperty(MULE_SESSION_PROPERTY, Base64.getEncoder().encodeToString(serialized));
  }

  public MuleSession retrieveSessionInfoFromMessage(Message message, MuleContext context) throws MuleException {
    Serializable encoded = LegacyMessageUtils.getInboundProperty(message, MULE_SESSION_PROPERTY);
    // A message without the property yields null instead of a session, so callers must expect no
    // session.
    if (encoded == null) {
      return null;
    }
    // toString() accepts any Serializable header value. The Base64 decoder throws
    // IllegalArgumentException on text that is not Base64. Classes are resolved through the
    // context's execution class loader.
    return context.getObjectSerializer().getExternalProtocol()
        .deserialize(Base64.getDecoder().decode(encoded.toString()), context.getExecutionClassLoader());
  }
}
