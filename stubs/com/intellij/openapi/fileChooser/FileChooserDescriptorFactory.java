// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser;

public final class FileChooserDescriptorFactory {
  /**
   * The extension argument is ignored here, while IntelliJ's descriptor lets only files with that
   * extension be chosen.
   */
  public static FileChooserDescriptor createSingleFileDescriptor(String extension) {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  public static FileChooserDescriptor createSingleFileOrExecutableAppDescriptor() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  public static FileChooserDescriptor createSingleFolderDescriptor() {
    return new FileChooserDescriptor(false, true, false, false, false, false);
  }
}
