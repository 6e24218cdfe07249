/*
 * Static readers of the inbound and outbound property maps. Each method casts the given Message to
 * InternalMessage and calls the matching getter, so a Message of any other implementation fails
 * with ClassCastException.
 */
package com.garletia.mule.compatibility.core.message;

import java.io.Serializable;
import java.util.Set;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.core.internal.message.InternalMessage;

/**
 * Reads the inbound and outbound properties of a {@link Message}.
 */
public final class LegacyMessageUtils {

  /**
   * Private so the class cannot be instantiated, since every member is static.
   */
  private LegacyMessageUtils() {}

  public static Set<String> getInboundPropertyNames(Message message) {
    return ((InternalMessage) message).getInboundPropertyNames();
  }

  public static Serializable getInboundProperty(Message message, String name) {
    return ((InternalMessage) message).getInboundProperty(name);
  }

  public static Set<String> getOutboundPropertyNames(Message message) {
    return ((InternalMessage) message).getOutboundPropertyNames();
  }

  public static Serializable getOutboundProperty(Message message, String name) {
    return ((InternalMessage) message).getOutboundProperty(name);
  }

  /**
   * Gives the data type recorded with an outbound property, next to the value that
   * getOutboundProperty returns.
   */
  public static DataType getOutboundPropertyDataType(Message message, String name) {
    return ((InternalMessage) message).getOutboundPropertyDataType(name);
  }
}
