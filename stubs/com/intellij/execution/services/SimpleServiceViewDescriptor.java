// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.services;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.navigation.ItemPresentation;

import javax.swing.Icon;

public class SimpleServiceViewDescriptor implements ServiceViewDescriptor {
  private final PresentationData myPresentation = new PresentationData();

  public SimpleServiceViewDescriptor(String name, Icon icon) {
    myPresentation.setPresentableText(name);
    myPresentation.setIcon(icon);
  }

  @Override
  public ItemPresentation getPresentation() {
    return myPresentation;
  }
}
