package org.primeframework.mvc.action.result.annotation;

import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Prime MVC (not served by any registry here): answers the HTTP status when the action returns the code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Status.List.class)
public @interface Status {
  String code();

  int status();

  @Retention(RetentionPolicy.RUNTIME)
  @interface List {
    Status[] value();
  }
}
