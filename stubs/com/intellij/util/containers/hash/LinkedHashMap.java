// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.util.containers.hash;

public class LinkedHashMap<K, V> extends java.util.LinkedHashMap<K, V> {
}
