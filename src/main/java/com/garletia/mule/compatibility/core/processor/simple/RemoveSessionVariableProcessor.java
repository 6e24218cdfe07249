/*
 * Removes variables from the event's legacy session, while the inherited base class decides which
 * names are removed. The session is changed in place and the same event is returned.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.core.privileged.processor.simple.AbstractRemoveVariablePropertyProcessor;

public class RemoveSessionVariableProcessor extends AbstractRemoveVariablePropertyProcessor {

  @Override
  protected PrivilegedEvent removeProperty(PrivilegedEvent event, String propertyName) {
    event.getSession().removeProperty(propertyName);
    return event;
  }

  @Override
  protected Set<String> getPropertyNames(PrivilegedEvent event) {
    // A copy is returned, so later removals from the session leave this set unchanged.
    return new HashSet<>(event.getSession().getPropertyNamesAsSet());
  }

  @Override
  protected String getScopeName() {
    return "session variables";
  }

}
