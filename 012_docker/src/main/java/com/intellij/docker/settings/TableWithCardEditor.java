/*
 * Keeps a list of items as the model of a JBTable fed through JTableWrapper, and swaps one panel
 * between a table card and an item card with CardLayout. Add and Edit build the item card from the
 * subclass's configurable for a fresh or cloned item. OK applies it, stores the item in myItems
 * and passes the whole list to the table again; OK or Cancel then disposes the configurable and
 * returns to the table card. Subclasses supply createItem, cloneItem and createItemConfigurable.
 */
package com.intellij.docker.settings;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.Messages;
import com.intellij.remoteServer.util.Column;
import com.intellij.remoteServer.util.JTableWrapper;
import com.intellij.ui.table.JBTable;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A table of items with Add, Edit and Remove buttons. An item is edited on a second card of the
 * same panel, in the configurable made for it; OK applies the configurable to a copy of the item
 * and puts the copy in the table.
 */
public abstract class TableWithCardEditor<T, C extends Column<T>> {
  private static final String TABLE_CARD = "table";
  private static final String ITEM_CARD = "item";

  private final List<T> myItems = new ArrayList<>();
  private final JBTable myTable = new JBTable();
  private final JTableWrapper<T, C> myTableWrapper;
  private final CardLayout myCards = new CardLayout();
  private final JPanel myPanel = new JPanel(myCards);
  private final JPanel myItemPanel = new JPanel(new BorderLayout());
  /**
   * Holds Add, Edit and Remove so setEnabled can switch them; the OK and Cancel buttons of an item
   * card are not added here.
   */
  private final List<JButton> myButtons = new ArrayList<>();

  protected TableWithCardEditor(C[] columns) {
    myTableWrapper = new JTableWrapper<>(myTable, columns);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    addButton(buttons, "Add", () -> editItem(createItem(), -1));
    addButton(buttons, "Edit", () -> {
      // The selected view row is used directly as the index into myItems, and setInputRows is
      // always given myItems in its own order; -1, meaning no selection, makes the button do
      // nothing.
      int row = myTable.getSelectedRow();
      if (row >= 0) editItem(cloneItem(myItems.get(row)), row);
    });
    addButton(buttons, "Remove", () -> {
      int row = myTable.getSelectedRow();
      if (row >= 0) {
        myItems.remove(row);
        myTableWrapper.setInputRows(myItems);
      }
    });
    JPanel tableCard = new JPanel(new BorderLayout());
    tableCard.add(buttons, BorderLayout.NORTH);
    tableCard.add(new JScrollPane(myTable), BorderLayout.CENTER);
    myPanel.add(tableCard, TABLE_CARD);
    myPanel.add(myItemPanel, ITEM_CARD);
  }

  private void addButton(JPanel buttons, String text, Runnable action) {
    JButton button = new JButton(text);
    button.addActionListener(e -> action.run());
    buttons.add(button);
    myButtons.add(button);
  }

  /**
   * A row of -1 adds the item at the end; otherwise the item replaces that row.
   */
  private void editItem(T item, int row) {
    Configurable configurable = createItemConfigurable(item);
    configurable.reset();
    JButton ok = new JButton("OK");
    JButton cancel = new JButton("Cancel");
    ok.addActionListener(e -> {
      try {
        configurable.apply();
      }
      catch (ConfigurationException exception) {
        // A failed apply keeps the item card open and leaves myItems unchanged, so the fields can
        // be corrected and OK pressed again.
        Messages.showErrorDialog(exception.getMessage(), configurable.getDisplayName());
        return;
      }
      // row is captured from the click that opened the card: e.g. 2 replaces the third item with
      // the applied copy, while -1 from Add appends.
      if (row < 0) myItems.add(item); else myItems.set(row, item);
      myTableWrapper.setInputRows(myItems);
      closeItem(configurable);
    });
    cancel.addActionListener(e -> closeItem(configurable));
    JPanel okCancel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    okCancel.add(ok);
    okCancel.add(cancel);
    // Clears the previous form's components before adding this one, since a single item panel is
    // reused for every edit.
    myItemPanel.removeAll();
    myItemPanel.add(configurable.createComponent(), BorderLayout.CENTER);
    myItemPanel.add(okCancel, BorderLayout.SOUTH);
    myCards.show(myPanel, ITEM_CARD);
  }

  private void closeItem(Configurable configurable) {
    configurable.disposeUIResources();
    myItemPanel.removeAll();
    myCards.show(myPanel, TABLE_CARD);
  }

  public JPanel getPanel() {
    return myPanel;
  }

  public List<T> getItems() {
    // Returns a new list, so callers can change it without touching the editor's rows; the items
    // in it are the same objects.
    return new ArrayList<>(myItems);
  }

  public void setItems(List<T> items) {
    myItems.clear();
    myItems.addAll(items);
    myTableWrapper.setInputRows(myItems);
  }

  public void setEnabled(boolean enabled) {
    myTable.setEnabled(enabled);
    for (JButton button : myButtons) {
      button.setEnabled(enabled);
    }
  }

  protected abstract T createItem();

  protected abstract T cloneItem(T from);

  protected abstract Configurable createItemConfigurable(T item);
}
