/*
 * Builds a Swing panel for pulling Docker images. A text field with registry-search completion
 * takes one or more whitespace-separated references, and Ctrl+Enter queues them. Each reference is
 * then pulled in turn, with progress written to an embedded terminal. requestPull, pullNextOne and
 * chooseNextValidTagToPull share one queue: invalid references are reported and dropped, and when
 * a pull ends its head entry is removed and the next pull starts on the UI thread. A label and
 * spinner show the queue size while the queue is non-empty.
 */
package com.intellij.docker.view.details

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.pull.DockerPullToTerminal
import com.intellij.docker.registry.search.DockerSearch
import com.intellij.docker.registry.search.DockerSearchResult
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.remoteServer.impl.runtime.log.CloudTerminalProvider
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.TextFieldWithAutoCompletion
import com.intellij.ui.TextFieldWithAutoCompletionListProvider
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UI
import java.awt.BorderLayout
import java.util.ArrayDeque
import java.util.Collections
import java.util.Deque
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

class ImagePullPanel(private val project: Project, private val runtime: DockerGroupRuntime.ImagesGroup) {
  private val spinningLabel = JBLabel(AnimatedIcon.Default())
  private val operationLabel = JBLabel("")
  private val imageTagField: TextFieldWithAutoCompletion<DockerSearchResult>
  /**
   * Pipe between this panel and the terminal: pull output and the panel's own messages are both
   * written to it with println.
   */
  private val terminalPipe = DockerTerminalPipe.WithTty("ImagePullPanel.pipe")
  private val terminalHandler: TerminalHandlerBase
  /**
   * Holds the raw reference strings as typed; while a pull runs, its string is the head entry.
   */
  private val pullQueue: Deque<String> = ArrayDeque()

  internal val mainPanel: JComponent

  init {
    terminalPipe.setShowCursor(false)
    imageTagField = TextFieldWithAutoCompletion<DockerSearchResult>(project, DockerImageCompletionProvider(), true, null)
    // Gives the field the preferred width of a 30-column plain text field.
    imageTagField.preferredSize = JTextField(30).getPreferredSize()

    // The shortcut is registered on the text field only, so Ctrl+Enter pulls only while that field
    // has focus; blank input is ignored.
    object : DumbAwareAction(DockerBundle.message("ImagePullPanel.action.pull")) {
      override fun actionPerformed(e: AnActionEvent) {
        val imageTag = imageTagField.getText().trim()
        if (imageTag.isNotEmpty()) {
          requestPull(imageTag)
        }
      }
    }.registerCustomShortcutSet(CommonShortcuts.CTRL_ENTER, imageTagField, null)

    val imageTagPanel = UI.PanelFactory
      .panel(imageTagField)
      .withLabel(DockerBundle.message("ImagePullPanel.image.to.pull.label"))
      .withComment(DockerBundle.message("ImagePullPanel.image.to.pull.comment", KeymapUtil.getFirstKeyboardShortcutText(CommonShortcuts.CTRL_ENTER)))
      .moveCommentRight()
      .createPanel()

    mainPanel = JPanel(BorderLayout(scale(10), scale(4)))

    val topRow = JPanel(HorizontalLayout(scale(6)))
    topRow.border = JBUI.Borders.emptyRight(scale(10))
    topRow.add(JBLabel(), HorizontalLayout.LEFT)
    topRow.add(imageTagPanel, HorizontalLayout.LEFT)
    topRow.add(operationLabel, HorizontalLayout.RIGHT)
    topRow.add(spinningLabel, HorizontalLayout.RIGHT)
    mainPanel.add(topRow, BorderLayout.NORTH)

    // The terminal displays the pipe's output side and sends typed input into the pipe's input
    // side.
    terminalHandler = CloudTerminalProvider.getInstance().createTerminal(
      DockerBundle.message("ImagePullPanel.terminal.name"),
      project,
      terminalPipe.terminalOutput,
      terminalPipe.terminalInput,
      true)
    mainPanel.add(terminalHandler.getComponent(), BorderLayout.CENTER)

    // Runs with an empty queue, so the count label and spinner start hidden.
    refreshQueueLabel()
  }

  internal fun disposeTerminal() {
    // The check lets this be called more than once without closing an already closed terminal.
    if (!terminalHandler.isClosed) {
      terminalHandler.close()
    }
  }

  internal fun preferredFocusableComponent(): TextFieldWithAutoCompletion<DockerSearchResult> {
    return imageTagField
  }

  /**
   * Start a pull only when the queue was empty. Otherwise a chain is already running (the tag being
   * pulled stays queued until its pull ends), and its next pullNextOne call picks up the new tags, so
   * pulls stay sequential in one terminal. The queue is worked on the UI thread only.
   */
  private fun requestPull(request: String) {
    // several images may be requested at once, separated by whitespace
    val newTags = request.split("\\s+".toRegex())
    // Must be read before addAll, otherwise the queue would never look empty and no chain would
    // start.
    val queueWasEmpty = pullQueue.isEmpty()

    pullQueue.addAll(newTags)
    imageTagField.setText("")
    // Focus moves to the terminal while pulls run; pullNextOne returns it to the text field once
    // the queue drains.
    focusManager.requestFocusInProject(terminalHandler.getComponent(), project)

    if (queueWasEmpty) {
      pullNextOne()
    }
  }

  private fun pullNextOne() {
    val tagToPull = chooseNextValidTagToPull()
    if (tagToPull == null) {
      focusManager.requestFocusInProject(imageTagField, project)
      return
    }

    // A fresh DockerPullToTerminal per pull, all writing into the same pipe.
    val terminal = DockerPullToTerminal(terminalPipe)
    val future = runtime.asyncPullImage(tagToPull)
    terminal
      .redirectToTerminalLater(future)
      .thenRun { terminalPipe.println("") }
      .thenRun { ApplicationManager.getApplication().invokeLater { pullQueue.removeFirst(); pullNextOne() } }
  }

  private fun chooseNextValidTagToPull(): DockerRepoTag? {
    while (!pullQueue.isEmpty()) {
      // A valid tag stays queued while it is pulled, so the label counts it too.
      val nextTagString = pullQueue.peekFirst()
      refreshQueueLabel()

      // The command is echoed before validation, so an invalid reference still appears in the
      // terminal before its error.
      terminalPipe.println("docker pull " + nextTagString)
      val nextTag = DockerRepoTag.fromString(nextTagString)
      // When the reference carries no explicit tag, a note is printed unless the typed text
      // already contains the tag that tagNotNull supplies.
      if (nextTag.hasCustomTag().not()) {
        val tagNotNull = nextTag.tagNotNull
        if (nextTagString.contains(tagNotNull).not()) {
          terminalPipe.println(DockerBundle.message("ImagePullPanel.terminal.info.using.default.tag"))
        }
      }
      if (nextTag.isValidReferenceFormat) {
        return nextTag
      }
      else {
        terminalPipe.println(DockerBundle.message("ImagePullPanel.terminal.error.reference.format", nextTagString))
        terminalPipe.println()
        // Dropping the bad head and looping keeps one invalid reference from blocking the ones
        // queued after it.
        pullQueue.removeFirst()
      }
    }
    // Reached only with an empty queue, so this hides the count label and spinner.
    refreshQueueLabel()

    return null
  }

  private fun refreshQueueLabel() {
    // With three references queued, the label shows 3, and that count includes the one being
    // pulled.
    operationLabel.setText(DockerBundle.message("ImagePullPanel.queue.label", pullQueue.size))
    operationLabel.setVisible(!pullQueue.isEmpty())
    spinningLabel.setVisible(!pullQueue.isEmpty())
  }

  private val focusManager get() = IdeFocusManager.getInstance(project)

  private class DockerImageCompletionProvider
  internal constructor() : TextFieldWithAutoCompletionListProvider<DockerSearchResult>(null) {
    override fun getItems(prefix: String?, cached: Boolean, parameters: CompletionParameters?): MutableCollection<DockerSearchResult> {
      try {
        // Blocks for up to 5 seconds; a null prefix is searched as an empty string. A timeout or
        // any other failure is logged and yields no suggestions.
        return search.searchForCompletions(prefix ?: "").get(5, TimeUnit.SECONDS)
      }
      catch (ex: Exception) {
        LOG.warn("Can't list images for $prefix", ex)
        return Collections.emptyList<DockerSearchResult>()
      }
    }

    override fun getIcon(item: DockerSearchResult): Icon? {
      return item.getIcon()
    }

    override fun getLookupString(item: DockerSearchResult): String {
      return item.getLookupText()
    }

    // Sorts suggestions by kind first, using the kind's own ordering, and falls back to the base
    // comparison only within the same kind.
    override fun compare(item1: DockerSearchResult, item2: DockerSearchResult): Int {
      val kind1 = item1.kind
      val kind2 = item2.kind
      if (kind1 != kind2) {
        return kind1.compareTo(kind2)
      }
      return super.compare(item1, item2)
    }

    // The search object is created on the first completion request and reused afterwards.
    private val search by lazy { DockerSearch.getSearch(null) }

    companion object {
      private val LOG by lazy {logger<DockerImageCompletionProvider>()}
    }
  }

  companion object {
    const val ICON_GAP = 6

    /**
     * Converts a pixel value to the current UI scale, so gaps and borders grow on high-DPI
     * screens.
     */
    private fun scale(value: Int): Int {
      return JBUIScale.scale(value)
    }
  }
}
