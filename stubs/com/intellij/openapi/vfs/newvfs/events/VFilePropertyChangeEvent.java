// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;

/** A file's property changed; for its name ({@link VirtualFile#PROP_NAME}) a rename in its folder. */
public class VFilePropertyChangeEvent extends VFileEvent {
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;

  public VFilePropertyChangeEvent(VirtualFile file, String propertyName, Object oldValue, Object newValue) {
    super(file);
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public String getPropertyName() {
    return myPropertyName;
  }

  public Object getOldValue() {
    return myOldValue;
  }

  public Object getNewValue() {
    return myNewValue;
  }

  public boolean isRename() {
    return VirtualFile.PROP_NAME.equals(myPropertyName);
  }

  public String getOldPath() {
    return isRename() ? getFile().getParent().getPath() + "/" + myOldValue : getPath();
  }

  public String getNewPath() {
    return getPath();
  }
}
