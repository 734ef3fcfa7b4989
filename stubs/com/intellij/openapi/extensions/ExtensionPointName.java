// Stand-in of the host IDE's API (not the IDE itself): the extensions registered under this name in the plug-in's descriptor.
package com.intellij.openapi.extensions;

import com.intellij.host.ComponentContainer;
import com.intellij.host.PluginDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionPointName<T> {
  private static final Map<String, List<Object>> INSTANCES = new ConcurrentHashMap<>();
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  public static <T> ExtensionPointName<T> create(String name) {
    return new ExtensionPointName<>(name);
  }

  public String getName() {
    return myName;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)INSTANCES.computeIfAbsent(myName, name -> {
      List<Object> result = new ArrayList<>();
      for (PluginDescriptor.Extension extension : PluginDescriptor.getInstance().getExtensions(name)) {
        String className = extension.implementationClass();
        // An extension with no implementation class is left out here, where IntelliJ instead makes
        // an instance of the point's bean class for it.
        if (className == null) continue;
        try {
          result.add(ComponentContainer.instantiate(Class.forName(className), null));
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create extension " + className, e);
        }
      }
      return result;
    });
  }

  /** An array of the type the descriptor declares for the extension point. */
  @SuppressWarnings("unchecked")
  public T[] getExtensions() {
    String type = PluginDescriptor.getInstance().extensionPoints.get(myName);
    try {
      Class<?> elementType = type == null || type.isEmpty() ? Object.class : Class.forName(type);
      return getExtensionList().toArray((T[])java.lang.reflect.Array.newInstance(elementType, 0));
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot load the type of the extension point " + myName, e);
    }
  }

  public ExtensionPoint<T> getPoint() {
    return (extension, parentDisposable) -> {
      getExtensionList().add(extension);
      com.intellij.openapi.util.Disposer.register(parentDisposable, () -> getExtensionList().remove(extension));
    };
  }

  /** The host loads and unloads no plug-in while it runs, so the listener is never called. */
  public void addExtensionPointListener(ExtensionPointListener<T> listener, com.intellij.openapi.Disposable parentDisposable) {
  }

  public <V extends T> V findExtension(Class<V> cls) {
    for (T extension : getExtensionList()) {
      if (cls.isInstance(extension)) return cls.cast(extension);
    }
    return null;
  }
}
