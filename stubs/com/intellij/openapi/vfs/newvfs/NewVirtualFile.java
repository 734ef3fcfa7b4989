// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A file of a NewVirtualFileSystem as the host keeps it: its attributes (getAttributes) and its children (list) are read
 * once and kept until a refresh finds the file dirty (markDirty) and reads them again.
 */
public class NewVirtualFile extends VirtualFile {
  private final NewVirtualFileSystem myFileSystem;
  private final String myName;
  private final NewVirtualFile myParent;
  private FileAttributes myAttributes;
  private boolean myAttributesRead;
  private Map<String, NewVirtualFile> myChildren;
  private volatile boolean myDirty;

  NewVirtualFile(NewVirtualFileSystem fileSystem, String name, NewVirtualFile parent) {
    myFileSystem = fileSystem;
    myName = name;
    myParent = parent;
  }

  public NewVirtualFileSystem getFileSystem() {
    return myFileSystem;
  }

  /** A root's name is its path (e.g. "srv:abc:/"). */
  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    if (myParent == null) return myName;
    String parentPath = myParent.getPath();
    return parentPath.endsWith("/") ? parentPath + myName : parentPath + "/" + myName;
  }

  @Override
  public String getUrl() {
    return myFileSystem.getProtocol() + "://" + getPath();
  }

  @Override
  public NewVirtualFile getParent() {
    return myParent;
  }

  synchronized FileAttributes attributes() {
    if (!myAttributesRead) {
      myAttributes = myFileSystem.getAttributes(this);
      myAttributesRead = true;
    }
    return myAttributes;
  }

  @Override
  public boolean isDirectory() {
    FileAttributes attributes = attributes();
    return attributes != null && attributes.isDirectory();
  }

  @Override
  public boolean is(VFileProperty property) {
    FileAttributes attributes = attributes();
    return property == VFileProperty.SYMLINK && attributes != null && attributes.isSymLink();
  }

  @Override
  public long getTimeStamp() {
    FileAttributes attributes = attributes();
    return attributes != null ? attributes.lastModified : 0;
  }

  @Override
  public boolean isWritable() {
    return myFileSystem.isWritable(this);
  }

  @Override
  public byte[] contentsToByteArray() throws IOException {
    return myFileSystem.contentsToByteArray(this);
  }

  @Override
  public synchronized VirtualFile[] getChildren() {
    if (!isDirectory()) return new VirtualFile[0];
    if (myChildren == null) {
      myChildren = new LinkedHashMap<>();
      for (String name : myFileSystem.list(this)) myChildren.put(name, new NewVirtualFile(myFileSystem, name, this));
    }
    return myChildren.values().toArray(new VirtualFile[0]);
  }

  synchronized boolean childrenRead() {
    return myChildren != null;
  }

  public void markDirty() {
    myDirty = true;
  }

  public synchronized void markDirtyRecursively() {
    myDirty = true;
    if (myChildren != null) myChildren.values().forEach(NewVirtualFile::markDirtyRecursively);
  }

  public boolean isDirty() {
    return myDirty;
  }

  /**
   * Reads a dirty file again: its attributes, and its children if they had been read (the ones still there stay the same
   * objects; the ones gone or new make the events); with recursive, the children that were read too.
   */
  synchronized void refresh(boolean recursive, List<VFileEvent> events) {
    if (myDirty) {
      myDirty = false;
      myAttributesRead = false;
      if (myChildren != null) {
        Map<String, NewVirtualFile> children = new LinkedHashMap<>();
        for (String name : isDirectory() ? myFileSystem.list(this) : new String[0]) {
          NewVirtualFile child = myChildren.remove(name);
          if (child == null) {
            child = new NewVirtualFile(myFileSystem, name, this);
            events.add(new VFileCreateEvent(child));
          }
          children.put(name, child);
        }
        for (NewVirtualFile gone : myChildren.values()) events.add(new VFileDeleteEvent(gone));
        myChildren = children;
      }
    }
    if (recursive && myChildren != null) {
      for (NewVirtualFile child : myChildren.values()) child.refresh(true, events);
    }
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
