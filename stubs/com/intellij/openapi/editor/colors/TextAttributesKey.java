// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.editor.colors;

/** A named colour of the editor, falling back to another's look (the host draws no colours). */
public final class TextAttributesKey {
  private final String myExternalName;
  private final TextAttributesKey myFallback;

  private TextAttributesKey(String externalName, TextAttributesKey fallback) {
    myExternalName = externalName;
    myFallback = fallback;
  }

  public static TextAttributesKey createTextAttributesKey(String externalName, TextAttributesKey fallback) {
    return new TextAttributesKey(externalName, fallback);
  }

  public static TextAttributesKey createTextAttributesKey(String externalName) {
    return new TextAttributesKey(externalName, null);
  }

  public String getExternalName() {
    return myExternalName;
  }

  public TextAttributesKey getFallbackAttributeKey() {
    return myFallback;
  }

  @Override
  public String toString() {
    return myExternalName;
  }
}
