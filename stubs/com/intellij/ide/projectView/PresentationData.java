// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.projectView;

import com.intellij.navigation.ItemPresentation;

import javax.swing.Icon;

/**
 * Keeps only text, location, tooltip and icon; the platform's PresentationData also holds coloured
 * text fragments and text attributes.
 */
public class PresentationData implements ItemPresentation {
  private String myPresentableText;
  private String myLocationString;
  private String myTooltip;
  private Icon myIcon;

  @Override
  public String getPresentableText() {
    return myPresentableText;
  }

  public void setPresentableText(String presentableText) {
    myPresentableText = presentableText;
  }

  @Override
  public String getLocationString() {
    return myLocationString;
  }

  public void setLocationString(String locationString) {
    myLocationString = locationString;
  }

  public String getTooltip() {
    return myTooltip;
  }

  public void setTooltip(String tooltip) {
    myTooltip = tooltip;
  }

  @Override
  public Icon getIcon(boolean unused) {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }
}
