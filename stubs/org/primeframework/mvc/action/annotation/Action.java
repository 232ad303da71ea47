package org.primeframework.mvc.action.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Prime MVC (not served by any registry here): marks an action class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {
  boolean overridable() default false;
}
