// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.paths;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;

/** A part of an element that links to a web page: opening it browses the URL. */
public class WebReference extends PsiReferenceBase<PsiElement> {
  private final String myUrl;

  public WebReference(PsiElement element, TextRange textRange, String url) {
    super(element, textRange);
    myUrl = url;
  }

  public String getUrl() {
    return myUrl;
  }

  /** The link itself is what it resolves to. */
  @Override
  public PsiElement resolve() {
    return myElement;
  }
}
