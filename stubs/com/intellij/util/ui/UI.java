// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.ui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public final class UI {
  public static final class PanelFactory {
    public static Builder panel(JComponent component) {
      return new Builder(component);
    }

    /** A component with its label before it and its comment below it (or after it). */
    public static final class Builder {
      private final JComponent myComponent;
      private String myLabel;
      private String myComment;
      private boolean myCommentRight;

      private Builder(JComponent component) {
        myComponent = component;
      }

      public Builder withLabel(String label) {
        myLabel = label;
        return this;
      }

      public Builder withComment(String comment) {
        myComment = comment;
        return this;
      }

      public Builder moveCommentRight() {
        myCommentRight = true;
        return this;
      }

      public JPanel createPanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 2));
        if (myLabel != null) panel.add(new JLabel(myLabel), BorderLayout.WEST);
        panel.add(myComponent, BorderLayout.CENTER);
        // The comment is a plain label here; the IDE shows it in a smaller, dimmed font.
        if (myComment != null) panel.add(new JLabel(myComment), myCommentRight ? BorderLayout.EAST : BorderLayout.SOUTH);
        return panel;
      }
    }
  }
}
