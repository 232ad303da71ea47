package org.primeframework.mvc.control.form.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Prime MVC (not served by any registry here): a method of the action called before its view renders.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FormPrepareMethod {
}
