// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> CHILDREN = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> PARENTS = new IdentityHashMap<>();
  // by identity, as the IDE's tree of disposables: an object equal to a disposed one is not disposed
  private static final Set<Disposable> DISPOSED = Collections.newSetFromMap(new IdentityHashMap<>());

  public static synchronized void register(Disposable parent, Disposable child) {
    CHILDREN.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    PARENTS.put(child, parent);
  }

  public static Disposable newDisposable() {
    return () -> { };
  }

  public static Disposable newDisposable(String debugName) {
    return newDisposable();
  }

  public static boolean isDisposed(Disposable disposable) {
    synchronized (Disposer.class) {
      return DISPOSED.contains(disposable);
    }
  }

  public static void dispose(Disposable disposable) {
    List<Disposable> children;
    synchronized (Disposer.class) {
      if (!DISPOSED.add(disposable)) return;
      children = CHILDREN.remove(disposable);
      // a child disposed before its parent leaves the parent's list
      Disposable parent = PARENTS.remove(disposable);
      List<Disposable> siblings = parent == null ? null : CHILDREN.get(parent);
      if (siblings != null) siblings.removeIf(c -> c == disposable);
    }
    if (children != null) {
      for (int i = children.size() - 1; i >= 0; i--) dispose(children.get(i));
    }
    disposable.dispose();
  }
}
