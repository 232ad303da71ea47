package org.primeframework.mvc.message;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.primeframework.mvc.message.scope.MessageScope;
import org.primeframework.mvc.servlet.ServletObjectsHolder;

/**
 * Stand-in for Prime MVC (not served by any registry here): keeps the messages of the request being handled for its
 * view.
 */
public class MessageStore {
  @SuppressWarnings("unchecked")
  public static List<SimpleMessage> messages(HttpServletRequest request) {
    List<SimpleMessage> messages = (List<SimpleMessage>) request.getAttribute("primeMessages");
    if (messages == null) {
      messages = new ArrayList<>();
      request.setAttribute("primeMessages", messages);
    }

    return messages;
  }

  public void add(MessageScope scope, SimpleMessage message) {
    messages(ServletObjectsHolder.getServletRequest()).add(message);
  }
}
