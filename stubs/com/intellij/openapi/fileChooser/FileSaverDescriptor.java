// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser;

public class FileSaverDescriptor extends FileChooserDescriptor {
  private final String myTitle;

  public FileSaverDescriptor(String title, String description, String... extensions) {
    super(true, false, false, false, false, false);
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }
}
