// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui;

import com.intellij.openapi.project.Project;

/** A text field whose completion popup lists the provider's items (the host shows no popup). */
public class TextFieldWithAutoCompletion<T> extends EditorTextField {
  public TextFieldWithAutoCompletion(Project project, TextFieldWithAutoCompletionListProvider<T> provider, boolean showCompletionHint, String text) {
    if (text != null) setText(text);
  }
}
