// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

/** What a file chooser lets pick (files, folders) and the roots it shows. */
public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private final List<VirtualFile> myRoots = new ArrayList<>();

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
  }

  public boolean isChooseFiles() {
    return myChooseFiles;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  private com.intellij.openapi.util.Condition<VirtualFile> myFileFilter;

  public FileChooserDescriptor withFileFilter(com.intellij.openapi.util.Condition<VirtualFile> filter) {
    myFileFilter = filter;
    return this;
  }

  /** Whether the chooser lets this file be picked: its kind, and the file filter when there is one. */
  public boolean isFileSelectable(VirtualFile file) {
    return file != null && (file.isDirectory() ? myChooseFolders : myChooseFiles) && (myFileFilter == null || myFileFilter.value(file));
  }

  public List<VirtualFile> getRoots() {
    return myRoots;
  }

  public void setRoots(List<? extends VirtualFile> roots) {
    myRoots.clear();
    myRoots.addAll(roots);
  }
}
