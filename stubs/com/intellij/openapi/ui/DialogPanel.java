// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import java.awt.LayoutManager;

public class DialogPanel extends JPanel {
  private List<Function0<ValidationInfo>> myValidateCallbacks = new ArrayList<>();

  /** The panel's checks: each gives the error of its input, or null. */
  public List<Function0<ValidationInfo>> getValidateCallbacks() {
    return myValidateCallbacks;
  }

  public void setValidateCallbacks(List<Function0<ValidationInfo>> validateCallbacks) {
    myValidateCallbacks = validateCallbacks;
  }

  public DialogPanel() {
  }

  public DialogPanel(LayoutManager layout) {
    super(layout);
  }
}
