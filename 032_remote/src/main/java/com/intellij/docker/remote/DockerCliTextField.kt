/*
 * Wraps a command preview field in a text field with a browse button, and forwards a list of
 * command parts to that preview field.
 */
package com.intellij.docker.remote

import com.intellij.docker.deployment.ui.DockerCommandPreviewField
import com.intellij.openapi.ui.TextFieldWithBrowseButton

class DockerCliTextField(private val commandPreviewTextField: DockerCommandPreviewField) : TextFieldWithBrowseButton(commandPreviewTextField) {
  constructor() : this(DockerCommandPreviewField())

  fun setSplittedText(list: List<String>) {
    commandPreviewTextField.setSplittedText(list)
  }
}
