// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

import com.intellij.openapi.ui.ValidationInfo;

import javax.swing.JPanel;

/** The part of the new-interpreter dialog that edits one type's credentials. */
public interface CredentialsEditor<T> {
  JPanel getMainPanel();

  void onSelected();

  ValidationInfo validate();

  void saveCredentials(T credentials);

  void init(T credentials);
}
