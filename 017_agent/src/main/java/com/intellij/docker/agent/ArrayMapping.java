package com.intellij.docker.agent;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps each element of an array; null results are left out, and a null array maps to null.
 */
public abstract class ArrayMapping<S, T> {
  public T[] map(S[] source, Class<T> targetClass) {
    if (source == null) {
      return null;
    }
    List<T> result = new ArrayList<>(source.length);
    for (S element : source) {
      T mapped = mapElement(element);
      if (mapped != null) {
        result.add(mapped);
      }
    }
    @SuppressWarnings("unchecked") T[] array = (T[])Array.newInstance(targetClass, result.size());
    return result.toArray(array);
  }

  protected abstract T mapElement(S source);
}
