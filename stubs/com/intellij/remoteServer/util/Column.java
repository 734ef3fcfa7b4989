// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

/** One column of a JTableWrapper: its header and the value it shows for a row. */
public abstract class Column<T> {
  private final String myName;

  public Column(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public abstract Object getColumnValue(T row);

  public Class<?> getValueClass() {
    return Object.class;
  }

  public boolean needPack() {
    return false;
  }
}
