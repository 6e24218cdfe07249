/*
 * Mirrors each change to a named value in two places: it builds a new event with the flow variable
 * added or removed, then applies the same change to that event's session, so callers must use the
 * returned event.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import java.io.Serializable;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.runtime.core.privileged.processor.simple.AbstractAddVariablePropertyProcessor;

/**
 * A {@link org.mule.runtime.core.api.processor.Processor} that adds or
 * removes session variables.
 */
public class AddSessionVariableProcessor extends AbstractAddVariablePropertyProcessor<Object>
{

    @Override
    protected PrivilegedEvent addProperty(PrivilegedEvent event, String propertyName, Object value, DataType dataType)
    {
        PrivilegedEvent newEvent = PrivilegedEvent.builder(event).addVariable(propertyName, value).build();
        // The value must implement Serializable, or this cast throws ClassCastException after the
        // new event is built but before its session changes.
        newEvent.getSession().setProperty(propertyName, (Serializable) value, dataType);
        return newEvent;
    }

    @Override
    protected PrivilegedEvent removeProperty(PrivilegedEvent event, String propertyName)
    {
        PrivilegedEvent newEvent = PrivilegedEvent.builder(event).removeVariable(propertyName).build();
        // The name is removed from both the event variables and the session.
        newEvent.getSession().removeProperty(propertyName);
        return newEvent;
    }

}
