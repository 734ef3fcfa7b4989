// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

/** The problems an inspection found, each on its element. */
public class ProblemsHolder {
  public record Problem(PsiElement element, String description) {
  }

  private final List<Problem> myProblems = new ArrayList<>();

  public void registerProblem(PsiElement element, String description) {
    myProblems.add(new Problem(element, description));
  }

  public List<Problem> getResults() {
    return myProblems;
  }
}
