/*
 * Writes the legacy session into the outgoing message and exposes its outbound properties to the
 * flow as one case-insensitive map variable, "compatibility_outboundProperties". By default a
 * streamed payload is first read fully into bytes so later steps can read it again. The static
 * resolveCursor is also usable on its own.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import com.garletia.mule.compatibility.core.message.LegacyMessageUtils;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.util.CaseInsensitiveMapWrapper;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;

public class OutboundPropertiesToVarProcessor extends MigrationSupportProcessor {


  private boolean consumeStreams = true;

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    CaseInsensitiveMapWrapper wrapper = new CaseInsensitiveMapWrapper();
    // getSession exists only on PrivilegedEvent, so this cast requires the runtime to pass one.
    Message.Builder msgBuilder = resolveSessionMode(event)
        .out(((PrivilegedEvent) event).getSession(), event.getMessage(), muleContext);

    if (isConsumeStreams()) {
      try {
        msgBuilder.payload(resolveCursor(event.getMessage().getPayload()));
      } catch (IOException e) {
        throw new DefaultMuleException(e);
      }
    }

    // Properties are read from the built message, so whatever out() placed on the builder is
    // included.
    Message message = msgBuilder.build();

    for (String outboundPropertyName : LegacyMessageUtils.getOutboundPropertyNames(message)) {
      wrapper.put(outboundPropertyName,
                  new TypedValue(LegacyMessageUtils.getOutboundProperty(message, outboundPropertyName),
                                 LegacyMessageUtils.getOutboundPropertyDataType(message, outboundPropertyName)));
    }

    return CoreEvent.builder(event).message(message).addVariable("compatibility_outboundProperties", wrapper).build();
  }

  /**
   * Non-stream values come back unchanged; stream providers are drained into a byte array that
   * keeps the original media type and byte length.
   */
  public static <T> TypedValue<T> resolveCursor(TypedValue<T> value) throws IOException {
    Object objectValue = value.getValue();

    // Byte streams are read fully into a byte array
    if (objectValue instanceof CursorStreamProvider) {
      // try-with-resources closes the cursor once the bytes are copied.
      try (CursorStream cursor = ((CursorStreamProvider) objectValue).openCursor()) {
        return new TypedValue(IOUtils.toByteArray(cursor), DataType.builder()
            .type(cursor.getClass())
            .mediaType(value.getDataType().getMediaType()).build(),
                              value.getByteLength());
      }
    } else {
      return value;
    }
  }

  public boolean isConsumeStreams() {
    return consumeStreams;
  }

  public void setConsumeStreams(boolean consumeStreams) {
    this.consumeStreams = consumeStreams;
  }
}
