package org.primeframework.mvc.message.scope;

/**
 * Stand-in for Prime MVC (not served by any registry here).
 */
public enum MessageScope {
  REQUEST
}
