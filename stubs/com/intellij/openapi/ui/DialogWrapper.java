// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import com.intellij.host.Answers;
import com.intellij.openapi.project.Project;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

/**
 * A modal dialog. With answers given to the host, its inputs take the next answers in their order
 * (a text its text, a toggle "true" or "false"), then OK is pressed; a failed validation is printed
 * and the dialog is cancelled. With none given it shows on screen.
 */
public abstract class DialogWrapper {
  private String myTitle = "";
  private JComponent myCenterPanel;

  protected DialogWrapper(Project project) {
  }

  public void setTitle(String title) {
    myTitle = title;
  }

  protected void init() {
    myCenterPanel = createCenterPanel();
  }

  protected abstract JComponent createCenterPanel();

  protected String getHelpId() {
    return null;
  }

  protected List<ValidationInfo> doValidateAll() {
    return List.of();
  }

  public boolean showAndGet() {
    System.out.println("[" + myTitle + "]");
    if (!Answers.given() && !GraphicsEnvironment.isHeadless()) {
      while (JOptionPane.showConfirmDialog(null, myCenterPanel, myTitle, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        List<ValidationInfo> errors = doValidateAll();
        if (errors.isEmpty()) return true;
        JOptionPane.showMessageDialog(null, errors.get(0).message, myTitle, JOptionPane.ERROR_MESSAGE);
      }
      return false;
    }
    for (Component input : inputs(myCenterPanel, new ArrayList<>())) {
      String answer = Answers.next();
      if (answer == null) break;
      if (input instanceof JTextComponent text) text.setText(answer);
      else ((AbstractButton)input).setSelected(Boolean.parseBoolean(answer));
    }
    List<ValidationInfo> errors = doValidateAll();
    for (ValidationInfo error : errors) System.out.println("[" + myTitle + "] " + error.message);
    return errors.isEmpty();
  }

  private static List<Component> inputs(Container container, List<Component> result) {
    for (Component child : container.getComponents()) {
      if (child instanceof JTextComponent || child instanceof AbstractButton) result.add(child);
      else if (child instanceof Container c) inputs(c, result);
    }
    return result;
  }
}
