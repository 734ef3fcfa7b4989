// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Supplier;

/** A message bundle: the texts of its properties file, formatted with the given parameters. */
public class DynamicBundle {
  private final String myPath;

  protected DynamicBundle(String pathToBundle) {
    myPath = pathToBundle;
  }

  public static ResourceBundle getBundle(String path, Class<?> requestor) {
    return ResourceBundle.getBundle(path, java.util.Locale.ROOT, requestor.getClassLoader());
  }

  public String getMessage(String key, Object... params) {
    String text = getBundle(myPath, getClass()).getString(key);
    return params.length == 0 ? text : MessageFormat.format(text, params);
  }

  public Supplier<String> getLazyMessage(String key, Object... params) {
    return () -> getMessage(key, params);
  }
}
