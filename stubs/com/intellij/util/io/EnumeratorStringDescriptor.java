// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.io;

public class EnumeratorStringDescriptor implements KeyDescriptor<String> {
  public static final EnumeratorStringDescriptor INSTANCE = new EnumeratorStringDescriptor();
}
