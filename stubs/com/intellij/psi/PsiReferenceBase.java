// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private final TextRange myRange;

  public PsiReferenceBase(T element, TextRange rangeInElement) {
    myElement = element;
    myRange = rangeInElement;
  }

  /** The whole text of the element. */
  public PsiReferenceBase(T element) {
    this(element, new TextRange(0, element.getTextRange().getLength()));
  }

  @Override
  public T getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  public String getValue() {
    return myRange.substring(myElement.getText());
  }
}
