// Stand-in of the host IDE's API (not the IDE itself).
package com.jetbrains.plugins.remotesdk.ui;

import com.intellij.openapi.project.Project;
import com.intellij.remote.ext.CredentialsEditor;
import com.intellij.remote.ext.CredentialsLanguageContribution;

/** A credentials type whose editor the new-interpreter dialog shows. */
public interface CredentialsEditorProvider {
  boolean isAvailable(CredentialsLanguageContribution languageContribution);

  CredentialsEditor createEditor(Project project, CredentialsLanguageContribution languageContribution, StatusPanel statusPanel);

  String getDefaultInterpreterPath(CreateRemoteSdkForm.BundleAccessor bundleAccessor);
}
