package org.primeframework.mvc.message.l10n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for Prime MVC (not served by any registry here): formats the message of a code from the messages resource
 * bundle.
 */
public class MessageProvider {
  public String getMessage(String code, Object... values) {
    return MessageFormat.format(ResourceBundle.getBundle("messages").getString(code), values);
  }
}
