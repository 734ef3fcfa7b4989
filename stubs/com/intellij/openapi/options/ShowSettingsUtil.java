// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.options;

import com.intellij.host.Answers;
import com.intellij.openapi.project.Project;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows a configurable in a modal dialog. With answers given to the host, its inputs take the next answers in the
 * order they stand on screen (a text field its text, a combo box the item of that text, a button is pressed on
 * "press"; "-" leaves an input as it is), then OK applies it; an apply error is printed and the dialog is cancelled. With none given it shows on
 * screen.
 */
public class ShowSettingsUtil {
  private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();

  public static ShowSettingsUtil getInstance() {
    return ourInstance;
  }

  public boolean editConfigurable(Project project, Configurable configurable) {
    return edit(null, configurable);
  }

  public boolean editConfigurable(Component parent, Configurable configurable) {
    return edit(parent, configurable);
  }

  /** As the IDE's settings dialog: the screen made, reset, shown and applied on OK, its resources let go at close. */
  public static boolean edit(Component parent, Configurable configurable) {
    JComponent panel = configurable.createComponent();
    configurable.reset();
    System.out.println("[" + configurable.getDisplayName() + "]");
    boolean onScreen = !Answers.given() && !GraphicsEnvironment.isHeadless();
    try {
      if (!onScreen) {
        fill(panel, false);
        awaitScreen();
        print(panel);
      }
      return applyOnOk(parent, configurable.getDisplayName(), panel, onScreen, configurable::apply);
    }
    finally {
      configurable.disposeUIResources();
    }
  }

  public interface Apply {
    void run() throws ConfigurationException;
  }

  /**
   * OK applies; an error is printed and cancels off screen, and is shown on screen, where the user may try again. Off
   * screen OK is pressed at once.
   */
  public static boolean applyOnOk(Component parent, String title, JComponent panel, boolean onScreen, Apply apply) {
    while (!onScreen || JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      try {
        apply.run();
        return true;
      }
      catch (ConfigurationException e) {
        System.out.println("[" + title + "] error: " + e.getMessage());
        if (!onScreen) return false;
        JOptionPane.showMessageDialog(parent, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
      }
    }
    return false;
  }

  /** What the screen still does in the background after the last input (checks, listings) ends before the user reads it. */
  private static void awaitScreen() {
    for (int round = 0; round < 3; round++) {
      sleep(300);
      com.intellij.openapi.progress.Task.Backgroundable.awaitQueued();
      com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait(() -> { });
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The inputs take the answers in the order they stand on screen: by row, then left to right. A press may show new
   * inputs (a card, a folded section): they come next; a pressed button that went away with its card comes again
   * when the card shows again. Hidden, disabled and read-only inputs take none. With okCancel, the answer "ok" or
   * "cancel" ends the filling and is returned; otherwise null.
   */
  public static String fill(JComponent panel, boolean okCancel) {
    Set<Component> done = Collections.newSetFromMap(new IdentityHashMap<>());
    while (true) {
      panel.setSize(panel.getPreferredSize());
      layOut(panel);
      List<Component> inputs = new ArrayList<>();
      collect(panel, inputs);
      inScreenOrder(inputs, panel);
      Component input = null;
      for (Component candidate : inputs) {
        if (!done.contains(candidate)) {
          input = candidate;
          break;
        }
      }
      if (input == null) return null;
      String answer = Answers.next();
      if (answer == null) return null;
      if (okCancel && (answer.equals("ok") || answer.equals("cancel"))) return answer;
      done.add(input);
      if (answer.equals("-")) continue;
      if (input instanceof JComboBox<?> combo) {
        // a list filled in the background: its item may come a moment later
        for (int i = 0; i < 150 && !holds(combo, answer); i++) sleep(100);
        choose(combo, answer);
      }
      else if (input instanceof JTextComponent text) {
        System.out.println("  type: " + answer);
        text.setText(answer);
      }
      else if (answer.equals("press")) {
        System.out.println("  press: " + ((AbstractButton)input).getText());
        ((AbstractButton)input).doClick();
        if (!shown(input, panel)) done.remove(input);
      }
    }
  }

  /**
   * Sorts the components as they stand on screen: by row (tops within a few pixels of each other make one row), then
   * left to right; gives each its row.
   */
  private static Map<Component, Integer> inScreenOrder(List<Component> components, JComponent panel) {
    components.sort(Comparator.comparingInt((Component c) -> SwingUtilities.convertPoint(c, 0, 0, panel).y));
    Map<Component, Integer> rows = new IdentityHashMap<>();
    int row = -1, rowY = Integer.MIN_VALUE;
    for (Component c : components) {
      int y = SwingUtilities.convertPoint(c, 0, 0, panel).y;
      if (y > rowY + 10) {
        row++;
        rowY = y;
      }
      rows.put(c, row);
    }
    components.sort(Comparator.comparingInt((Component c) -> rows.get(c)).thenComparingInt(c -> SwingUtilities.convertPoint(c, 0, 0, panel).x));
    return rows;
  }

  /** The screen as the user reads it, a line a row: labels, [fields], [x] boxes, (buttons), <combo choices>. */
  public static void print(JComponent panel) {
    panel.setSize(panel.getPreferredSize());
    layOut(panel);
    List<Component> shown = new ArrayList<>();
    collectShown(panel, shown);
    Map<Component, Integer> rows = inScreenOrder(shown, panel);
    StringBuilder row = new StringBuilder();
    int rowIndex = -1;
    for (Component c : shown) {
      if (rows.get(c) != rowIndex && row.length() > 0) {
        System.out.println("  " + row);
        row.setLength(0);
      }
      if (row.length() != 0) row.append(' ');
      rowIndex = rows.get(c);
      if (c instanceof javax.swing.JCheckBox box) row.append(box.isSelected() ? "[x] " : "[ ] ").append(box.getText());
      else if (c instanceof AbstractButton button) row.append('(').append(button.getText()).append(button.isEnabled() ? ")" : ", disabled)");
      else if (c instanceof javax.swing.JLabel label) row.append(label.getText());
      else if (c instanceof JTextComponent text) row.append('[').append(text.getText()).append(']');
      else if (c instanceof JComboBox<?> combo) row.append('<').append(combo.getSelectedItem() == null ? "" : combo.getSelectedItem()).append('>');
    }
    if (row.length() > 0) System.out.println("  " + row);
  }

  private static void collectShown(Component component, List<Component> shown) {
    if (!component.isVisible()) return;
    if (component instanceof javax.swing.JLabel label && label.getText() != null && !label.getText().isBlank() ||
        component instanceof AbstractButton button && button.getText() != null && !button.getText().isEmpty() ||
        component instanceof JTextComponent || component instanceof JComboBox<?>) {
      shown.add(component);
    }
    else if (component instanceof Container container) {
      for (Component child : container.getComponents()) collectShown(child, shown);
    }
  }

  private static boolean shown(Component component, Component panel) {
    for (Component c = component; c != null && c != panel; c = c.getParent()) {
      if (!c.isVisible()) return false;
    }
    return SwingUtilities.isDescendingFrom(component, panel);
  }

  private static void layOut(Component component) {
    component.doLayout();
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) layOut(child);
    }
  }

  private static void collect(Component component, List<Component> inputs) {
    if (!component.isVisible()) return;
    if (component instanceof JComboBox<?> || component instanceof AbstractButton ||
        component instanceof JTextComponent text && text.isEditable()) {
      if (component.isEnabled()) inputs.add(component);
    }
    else if (component instanceof Container container) {
      for (Component child : container.getComponents()) collect(child, inputs);
    }
  }

  private static boolean holds(JComboBox<?> combo, String answer) {
    for (int i = 0; i < combo.getItemCount(); i++) {
      if (answer.equals(String.valueOf(combo.getItemAt(i)))) return true;
    }
    return combo.isEditable();
  }

  private static void choose(JComboBox<?> combo, String answer) {
    System.out.println("  choose: " + answer);
    for (int i = 0; i < combo.getItemCount(); i++) {
      if (answer.equals(String.valueOf(combo.getItemAt(i)))) {
        combo.setSelectedIndex(i);
        return;
      }
    }
    if (combo.isEditable()) combo.setSelectedItem(answer);
    else System.out.println("no item '" + answer + "' in " + List.of(items(combo)));
  }

  private static String[] items(JComboBox<?> combo) {
    String[] items = new String[combo.getItemCount()];
    for (int i = 0; i < items.length; i++) items[i] = String.valueOf(combo.getItemAt(i));
    return items;
  }
}
