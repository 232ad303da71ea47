package org.primeframework.mvc.message;

/**
 * Stand-in for Prime MVC (not served by any registry here): a message that the view shows beside a form field.
 */
public class SimpleFieldMessage extends SimpleMessage {
  public final String field;

  public SimpleFieldMessage(MessageType type, String field, String code, String message) {
    super(type, code, message);
    this.field = field;
  }
}
