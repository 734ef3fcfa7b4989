// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import com.intellij.codeInsight.completion.CompletionParameters;

import javax.swing.Icon;
import java.util.Collection;
import java.util.Comparator;

/** The items of a completion popup for the typed prefix, in order. */
public abstract class TextFieldWithAutoCompletionListProvider<T> implements Comparator<T> {
  protected TextFieldWithAutoCompletionListProvider(Collection<T> variants) {
  }

  public abstract Collection<T> getItems(String prefix, boolean cached, CompletionParameters parameters);

  public Icon getIcon(T item) {
    return null;
  }

  protected abstract String getLookupString(T item);

  @Override
  public int compare(T item1, T item2) {
    return getLookupString(item1).compareToIgnoreCase(getLookupString(item2));
  }
}
