package org.primeframework.mvc.message;

/**
 * Stand-in for Prime MVC (not served by any registry here).
 */
public enum MessageType {
  ERROR
}
