package org.primeframework.mvc.action.result.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Prime MVC (not served by any registry here): redirects to the URI when the action returns the code. A
 * URI of the form ${field} redirects to the value of the action's field.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Redirect {
  String code() default "success";

  String uri();
}
