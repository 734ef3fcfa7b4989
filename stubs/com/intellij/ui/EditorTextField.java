// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;

/** A text editor in a panel (a text area, without the language's highlighting). */
public class EditorTextField extends JPanel {
  private final JTextArea myTextArea = new JTextArea();

  public EditorTextField() {
    super(new BorderLayout());
    add(new JScrollPane(myTextArea), BorderLayout.CENTER);
  }

  public String getText() {
    return myTextArea.getText();
  }

  public void setText(String text) {
    myTextArea.setText(text);
  }

  public void setCaretPosition(int position) {
    myTextArea.setCaretPosition(position);
  }

  public JComponent getComponent() {
    return this;
  }
}
