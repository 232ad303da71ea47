package org.primeframework.mvc.message;

/**
 * Stand-in for Prime MVC (not served by any registry here): a message that the view shows.
 */
public class SimpleMessage {
  public final String code;

  public final String message;

  public final MessageType type;

  public SimpleMessage(MessageType type, String code, String message) {
    this.type = type;
    this.code = code;
    this.message = message;
  }
}
