// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.List;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  private final List<T> myItems = new ArrayList<>();
  private Object mySelected;

  public CollectionComboBoxModel() {
  }

  /** The items, the first selected. */
  public CollectionComboBoxModel(List<T> items) {
    myItems.addAll(items);
    mySelected = items.isEmpty() ? null : items.get(0);
  }

  public void add(List<? extends T> items) {
    int from = myItems.size();
    myItems.addAll(items);
    if (!items.isEmpty()) fireIntervalAdded(this, from, myItems.size() - 1);
  }

  public void removeAll() {
    int size = myItems.size();
    myItems.clear();
    mySelected = null;
    if (size > 0) fireIntervalRemoved(this, 0, size - 1);
  }

  public List<T> getItems() {
    return new ArrayList<>(myItems);
  }

  public boolean isEmpty() {
    return myItems.isEmpty();
  }

  @SuppressWarnings("unchecked")
  public T getSelected() {
    return (T)mySelected;
  }

  @Override
  public void setSelectedItem(Object item) {
    mySelected = item;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getSelectedItem() {
    return mySelected;
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }
}
