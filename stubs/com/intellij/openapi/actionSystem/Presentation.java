// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public final class Presentation {
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public Presentation() {
  }

  public Presentation(String text) {
    myText = text;
  }

  public String getText() { return myText; }

  public void setText(String text) { myText = text; }

  /**
   * The supplier is read once, at the call, unlike the IDE, which keeps it and reads it whenever
   * the text is asked for.
   */
  public void setText(java.util.function.Supplier<String> text) { myText = text.get(); }

  public String getDescription() { return myDescription; }

  public void setDescription(String description) { myDescription = description; }

  public Icon getIcon() { return myIcon; }

  public void setIcon(Icon icon) { myIcon = icon; }

  public boolean isEnabled() { return myEnabled; }

  public void setEnabled(boolean enabled) { myEnabled = enabled; }

  public boolean isVisible() { return myVisible; }

  public void setVisible(boolean visible) { myVisible = visible; }

  public boolean isEnabledAndVisible() { return myEnabled && myVisible; }

  public void setEnabledAndVisible(boolean enabled) {
    myEnabled = enabled;
    myVisible = enabled;
  }

  public Presentation clone() {
    Presentation copy = new Presentation(myText);
    copy.myDescription = myDescription;
    copy.myIcon = myIcon;
    copy.myEnabled = myEnabled;
    copy.myVisible = myVisible;
    return copy;
  }
}
