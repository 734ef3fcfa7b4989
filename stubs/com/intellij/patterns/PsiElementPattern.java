// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

/** A test of PSI elements, built up from conditions that must all hold. */
public class PsiElementPattern<T extends PsiElement, Self extends PsiElementPattern<T, Self>> implements ElementPattern<T> {
  private final BiPredicate<Object, ProcessingContext> myTest;

  PsiElementPattern(BiPredicate<Object, ProcessingContext> test) {
    myTest = test;
  }

  @Override
  public boolean accepts(Object o, ProcessingContext context) {
    return myTest.test(o, context);
  }

  @SuppressWarnings("unchecked")
  private Self also(BiPredicate<Object, ProcessingContext> more) {
    return (Self)new Capture<T>(myTest.and(more));
  }

  @SuppressWarnings("unchecked")
  public Self with(PatternCondition<? super T> condition) {
    return also((o, context) -> condition.accepts((T)o, context));
  }

  public Self withParent(Class<? extends PsiElement> parentClass) {
    return also((o, context) -> parentClass.isInstance(((PsiElement)o).getParent()));
  }

  public Self and(ElementPattern<?> pattern) {
    return also(pattern::accepts);
  }

  /** At least one of the patterns holds too. */
  public Self andOr(ElementPattern<?>... patterns) {
    return also((o, context) -> {
      for (ElementPattern<?> pattern : patterns) {
        if (pattern.accepts(o, context)) return true;
      }
      return false;
    });
  }

  public static class Capture<T extends PsiElement> extends PsiElementPattern<T, Capture<T>> {
    Capture(Predicate<Object> test) {
      this((o, context) -> test.test(o));
    }

    Capture(BiPredicate<Object, ProcessingContext> test) {
      super(test);
    }
  }
}
