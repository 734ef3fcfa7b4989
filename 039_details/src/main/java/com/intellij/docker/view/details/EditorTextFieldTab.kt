/*
 * Shows text in an editor field for the given language, as a tab that is not pinned. The Content
 * is created once and inserted into the tab manager. replaceEditorText later swaps in a new editor
 * built from the new text, or creates the Content if none exists yet.
 */
package com.intellij.docker.view.details

import com.intellij.lang.Language
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.ui.content.Content

class EditorTextFieldTab(tabManager: ITabManager,
                         val title: String,
                         private val language: Language,
                         private var text: String) : DockerDetailsTab(tabManager, false) {
  private var myContent: Content? = null

  override fun createContent(): Content = myContent ?: doCreateContent().also { myContent = it }

  override fun getContent(): Content? = myContent

  fun replaceEditorText(newText: String) {
    text = newText
    val content = myContent
    if (content != null) {
      val editor = createEditor()
      // A new editor replaces the old component rather than having its text edited. The focus
      // target is updated with it, so focus does not go to the discarded editor.
      content.component = editor.component
      content.setPreferredFocusableComponent(editor.component)
    }
    else {
      createContent()
    }
  }

  override fun disposeTab() {
    myContent = null
  }

  private fun doCreateContent(): Content {
    val editor = createEditor()
    val content = contentManager.factory.createContent(editor.component, title, true).apply {
      setPreferredFocusableComponent(editor.component)
    }
    tabManager.insertTabContent(this, content)
    return content
  }

  private fun createEditor(): EditorTextField {
    return EditorTextFieldProvider.getInstance().getEditorField(language, project, emptyList()).apply {
      // Converts line separators first, so for example \r\n becomes \n, because editor documents
      // accept only \n.
      this.text = StringUtil.convertLineSeparators(this@EditorTextFieldTab.text)
      this.setCaretPosition(0)
    }
  }
}
