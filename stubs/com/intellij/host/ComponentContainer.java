// Stand-in of the host IDE (not the IDE itself): creates services on first request, as the IDE's
// service container does, from the descriptor's registrations or, for a light @Service class, itself.
package com.intellij.host;

import com.intellij.openapi.project.Project;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ComponentContainer {
  private final Map<String, String> myRegistrations;
  private final Project myProject;
  private final Map<String, Object> myInstances = new ConcurrentHashMap<>();

  public ComponentContainer(Map<String, String> registrations, Project project) {
    myRegistrations = registrations;
    myProject = project;
  }

  @SuppressWarnings("unchecked")
  public synchronized <T> T getService(Class<T> serviceClass) {
    Object existing = myInstances.get(serviceClass.getName());
    if (existing != null) return (T)existing;
    String implName = myRegistrations.get(serviceClass.getName());
    if (implName == null) {
      if (!isLightService(serviceClass)) return null;
      implName = serviceClass.getName();
    }
    try {
      Object instance = instantiate(Class.forName(implName), myProject);
      myInstances.put(serviceClass.getName(), instance);
      return (T)instance;
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + implName, e);
    }
  }

  private boolean isLightService(Class<?> serviceClass) {
    com.intellij.openapi.components.Service service = serviceClass.getAnnotation(com.intellij.openapi.components.Service.class);
    if (service == null) return false;
    if (service.value().length == 0) return true; // no level named: either
    boolean projectLevel = false;
    for (var level : service.value()) {
      if (level == com.intellij.openapi.components.Service.Level.PROJECT) projectLevel = true;
    }
    // A service naming both levels is found here only in a project's container, while the IDE
    // offers it at both levels.
    return projectLevel == (myProject != null);
  }

  /** Calls the constructor the class offers: (), (Project), (CoroutineScope) or (Project, CoroutineScope). */
  public static Object instantiate(Class<?> cls, Project project) throws ReflectiveOperationException {
    // Each call makes a new scope and nothing here cancels it, whereas the IDE cancels a service's
    // scope when its container is disposed.
    CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
    for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      Object[] args = new Object[types.length];
      boolean fits = true;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Project.class && project != null) args[i] = project;
        else if (types[i] == CoroutineScope.class) args[i] = scope;
        else fits = false;
      }
      if (fits) {
        constructor.setAccessible(true);
        return constructor.newInstance(args);
      }
    }
    try {
      // a Kotlin object
      return cls.getField("INSTANCE").get(null);
    }
    catch (NoSuchFieldException e) {
      throw new NoSuchMethodException("No suitable constructor in " + cls.getName());
    }
  }
}
