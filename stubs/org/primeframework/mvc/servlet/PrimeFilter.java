/*
 * Routes each request by reflection. It finds an @Action class from the hyphenated URI and binds
 * the first value of each non-empty parameter to a public field, following dotted paths. It then
 * invokes the lower-cased HTTP method and either redirects or sets a status from class
 * annotations, walking up the superclass chain. Otherwise it runs any @FormPrepareMethod methods
 * and renders the FreeMarker template with the action and messages. With no template, the request
 * passes down the filter chain, and the request stays in ServletObjectsHolder only during
 * doFilter.
 */
package org.primeframework.mvc.servlet;

import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.Template;
import freemarker.template.TemplateNotFoundException;
import org.primeframework.mvc.action.annotation.Action;
import org.primeframework.mvc.action.result.annotation.Redirect;
import org.primeframework.mvc.action.result.annotation.Status;
import org.primeframework.mvc.control.form.annotation.FormPrepareMethod;
import org.primeframework.mvc.message.MessageStore;

/**
 * Stand-in for Prime MVC (not served by any registry here). /some-name calls get() or post() of SomeNameAction (in the
 * actionPackages init parameter's packages) with the parameters bound to its public fields; the code returned picks a
 * @Redirect or @Status, else the view /WEB-INF/templates/some-name.ftl, which a URI with no action renders too.
 */
public class PrimeFilter implements Filter {
  private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_32);

  private String[] actionPackages = {};

  @Override
  public void init(FilterConfig filterConfig) {
    DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_32);
    wrapper.setExposeFields(true);
    freemarker.setObjectWrapper(wrapper.build());
    freemarker.setOutputFormat(HTMLOutputFormat.INSTANCE);
    freemarker.setServletContextForTemplateLoading(filterConfig.getServletContext(), "/WEB-INF/templates");
    String packages = filterConfig.getInitParameter("actionPackages");
    if (packages != null) {
      actionPackages = packages.trim().split("\\s*,\\s*");
    }
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
      throws ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    HttpServletResponse response = (HttpServletResponse) servletResponse;
    String uri = request.getRequestURI().substring(request.getContextPath().length());
    ServletObjectsHolder.setServletRequest(request);
    try {
      Map<String, Object> model = new HashMap<>();
      Object action = action(uri, request);
      if (action != null) {
        String code = (String) action.getClass().getMethod(request.getMethod().toLowerCase()).invoke(action);
        if (result(action, code, request, response)) {
          return;
        }

        for (Method method : action.getClass().getMethods()) {
          if (method.isAnnotationPresent(FormPrepareMethod.class)) {
            method.invoke(action);
          }
        }
        model.put("action", action);
      }

      Template template;
      try {
        template = freemarker.getTemplate((uri.endsWith("/") ? uri + "index" : uri) + ".ftl");
      } catch (TemplateNotFoundException e) {
        chain.doFilter(request, response);
        return;
      }

      model.put("messages", MessageStore.messages(request));
      response.setContentType("text/html;charset=UTF-8");
      template.process(model, response.getWriter());
    } catch (Exception e) {
      throw new ServletException(e);
    } finally {
      ServletObjectsHolder.setServletRequest(null);
    }
  }

  private Object action(String uri, HttpServletRequest request) throws Exception {
    StringBuilder name = new StringBuilder();
    for (String word : uri.substring(1).split("-")) {
      if (!word.isEmpty()) {
        name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
      }
    }

    for (String actionPackage : actionPackages) {
      Class<?> type;
      try {
        type = Class.forName(actionPackage + "." + name + "Action");
      } catch (ClassNotFoundException e) {
        continue;
      }

      if (type.isAnnotationPresent(Action.class)) {
        Injector injector = (Injector) request.getServletContext().getAttribute("guiceInjector");
        Object action = injector.getInstance(type);
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
          bind(action, parameter.getKey(), parameter.getValue()[0]);
        }
        return action;
      }
    }

    return null;
  }

  private void bind(Object target, String name, String value) throws IllegalAccessException {
    if (value.isEmpty()) {
      return;
    }

    String[] path = name.split("\\.");
    try {
      for (int i = 0; i < path.length - 1; i++) {
        target = target.getClass().getField(path[i]).get(target);
      }

      Field field = target.getClass().getField(path[path.length - 1]);
      Class<?> type = field.getType();
      field.set(target, type == Integer.class ? Integer.valueOf(value) : type == boolean.class ? Boolean.valueOf(value) : value);
    } catch (NoSuchFieldException | NumberFormatException e) {
      // Not a field of the action, or not a number: the parameter is left out
    }
  }

  private boolean result(Object action, String code, HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    for (Class<?> type = action.getClass(); type != null; type = type.getSuperclass()) {
      Redirect redirect = type.getAnnotation(Redirect.class);
      if (redirect != null && redirect.code().equals(code)) {
        String uri = redirect.uri();
        if (uri.startsWith("${")) {
          uri = (String) action.getClass().getField(uri.substring(2, uri.length() - 1)).get(action);
        }
        response.sendRedirect(request.getContextPath() + uri);
        return true;
      }

      for (Status status : type.getAnnotationsByType(Status.class)) {
        if (status.code().equals(code)) {
          response.setStatus(status.status());
          return true;
        }
      }
    }

    return false;
  }
}
