/*
 * Base for the compatibility processors that carry a legacy session between messages, holding the
 * injected runtime services and a configurable session mode. Subclasses call resolveSessionMode
 * per event and then use the returned constant's out or in to write the session into a message or
 * read it back.
 */
package com.garletia.mule.compatibility.core.processor.simple;

import com.garletia.mule.compatibility.core.session.SerializeAndEncodeSessionHandler;

import javax.inject.Inject;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.event.MuleSession;
import org.mule.runtime.core.privileged.processor.simple.SimpleMessageProcessor;

public abstract class MigrationSupportProcessor extends SimpleMessageProcessor {

  @Inject
  protected MuleContext muleContext;

  @Inject
  protected ExpressionManager expressionManager;

  private String sessionMode;

  /**
   * A null mode yields ENCODE; otherwise the text, or the string an expression evaluates to
   * against the event, must exactly match a constant name, or valueOf throws
   * IllegalArgumentException.
   */
  protected SessionMode resolveSessionMode(CoreEvent event) {
    if (sessionMode == null) {
      return SessionMode.ENCODE;
    }

    if (expressionManager.isExpression(sessionMode))
      return SessionMode.valueOf((String) expressionManager.evaluate(sessionMode, DataType.STRING, event.asBindingContext())
          .getValue());
    else
      return SessionMode.valueOf(sessionMode);
  }

  /**
   * No-op, so subclasses without setup need not override it.
   */
  @Override
  public void initialise() throws InitialisationException {}

  public String getSessionMode() {
    return sessionMode;
  }

  /**
   * Accepts either a literal constant name such as "KEEP" or an expression that the expression
   * manager recognises, resolved later per event.
   */
  public void setSessionMode(String sessionMode) {
    this.sessionMode = sessionMode;
  }

  /**
   * Each constant holds its own handler instance, and out and in delegate to it the same way
   * whichever constant was resolved.
   */
  protected enum SessionMode {
    IGNORE, KEEP, SERIALIZE, ENCODE;

    private SerializeAndEncodeSessionHandler sessionHandler = new SerializeAndEncodeSessionHandler();

    public Message.Builder out(MuleSession session, Message message,
                               MuleContext context)
        throws MuleException {
      return sessionHandler.storeSessionInfoToMessageBuilder(session, message, context);
    }

    public MuleSession in(Message message, MuleContext muleContext) throws MuleException {
      return sessionHandler.retrieveSessionInfoFromMessage(message, muleContext);
    }

  }

}
