// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.editor;

/** The text of a file as the host holds it. */
public class Document {
}
