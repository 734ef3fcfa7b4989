/*
 * Base class for Docker target wizard steps that show a terminal widget fed through a TTY pipe.
 * createMainPanel must run before _init, because it creates the lateinit pipe and spinner. Each
 * _init clears the screen and prints a connecting message. It then connects to Docker on a pooled
 * thread and either reports failure and ends, or hands the runtime to the subclass's
 * onDockerConnected. Subclasses stream Docker output with attachTerminalLater and call
 * terminalFinished when done, which makes isComplete true.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.pull.DockerPullToTerminal
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime
import com.intellij.openapi.diagnostic.Logger
import com.intellij.remoteServer.impl.runtime.log.CloudTerminalProvider
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.util.text.nullize
import com.intellij.util.ui.JBUI
import org.jetbrains.ide.PooledThreadExecutor
import java.awt.BorderLayout
import java.awt.Dimension
import java.io.IOException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

abstract class DockerTargetTerminalStepBase(
  model: DockerTargetWizardModel
) : DockerTargetStepBase(model) {

  /**
   * Subclasses print to this pipe; the terminal widget reads its output stream and writes to its
   * input stream.
   */
  protected lateinit var pipe: DockerTerminalPipe.WithTty
  /**
   * Starts false and is set true on every _init; isComplete returns its negation, so the step
   * stays incomplete while output is still streaming.
   */
  private var terminalInProgress: Boolean = false
  private lateinit var spinningLabel: JBLabel

  override fun createMainPanel(): JComponent {
    spinningLabel = JBLabel(AnimatedIcon.Default())
    pipe = DockerTerminalPipe.WithTty("DockerTargetTerminal")

    val mainPanel = JPanel(BorderLayout(DockerTargetStepBase.HGAP, DockerTargetStepBase.LARGE_VGAP))

    mainPanel.add(JPanel(HorizontalLayout(DockerTargetStepBase.ICON_GAP)).also {
      it.border = JBUI.Borders.emptyBottom(DockerTargetStepBase.VGAP)
      it.add(createStepDescriptionLabel())
      it.add(spinningLabel)
    }, BorderLayout.NORTH)

    val terminalHandler = CloudTerminalProvider.getInstance()!!.createTerminal("Docker", model.project, pipe.terminalOutput, pipe.terminalInput, true)
    val terminalWidget = terminalHandler!!.getComponent()!!

    // Reasonable terminal width: for a text like `82654790da96: Downloading [========================================>               ]  188.3MB/262.3MB`
    val terminalPreferredSizeLabel = JLabel(SAMPLE_PULL_LINE)
    terminalPreferredSizeLabel.setFont(mainPanel.getFont())
    // Only the width is taken from the sample line, measured in the panel's font.
    val terminalPreferredWidth = terminalPreferredSizeLabel.getPreferredSize().width
    terminalWidget.setPreferredSize(Dimension(terminalPreferredWidth, -1))

    mainPanel.add(terminalWidget, BorderLayout.CENTER);

    return mainPanel
  }

  override fun getPreferredFocusedComponent(): JComponent? {
    return null
  }

  protected abstract fun createStepDescriptionLabel(): JComponent

  /**
   * Runs on the pooled thread started by _init, not on the thread that called _init.
   */
  abstract fun onDockerConnected(docker: RemoteDockerRuntime)

  override fun _init() {
    super._init()

    setTerminalInProgress(true)
    pipe.setShowCursor(false)
    // clears the screen: the page may be shown again
    pipe.print("\u001b[2J\u001b[H")

    pipe.print("Connecting to Docker daemon... ")
    setSpinningVisible(true)

    // Connecting may block, so it runs off the calling thread; the model caches the runtime, so
    // showing the page again reuses a successful connection.
    PooledThreadExecutor.INSTANCE.submit(Runnable {
      val docker = model.dockerRuntime()
      if (docker == null) {
        pipe.println()
        // A null or empty API URL gives an empty suffix, so the message simply omits the location.
        val where = model.dockerApiUrl?.nullize()?.let { " at $it" } ?: ""
        pipe.println("Cannot connect to the Docker daemon$where. Is the docker daemon running?")
        // The failure path must end progress too; otherwise the spinner keeps spinning and
        // isComplete stays false.
        terminalFinished()
      }
      else {
        onDockerConnected(docker)
      }
    })
  }

  override fun isComplete(): Boolean {
    return !terminalInProgress
  }

  protected open fun onItemWithAuxDetails(item: DockerResponseItem) {}

  /**
   * Wraps the pipe in DockerPullToTerminal, passing onItemWithAuxDetails as the per-item callback,
   * and returns the future from redirectToTerminalLater so callers can chain on it.
   */
  protected fun attachTerminalLater(channelPromise: CompletableFuture<BlockingQueue<ByteArray>>): CompletableFuture<Void> {
    return DockerPullToTerminal(pipe, { item: DockerResponseItem -> onItemWithAuxDetails(item) }).redirectToTerminalLater(channelPromise)
  }

  /**
   * Prints two line breaks to close off the output before marking the step as finished.
   */
  protected open fun terminalFinished() {
    pipe.println()
    pipe.println()
    setTerminalInProgress(false)
  }

  /**
   * The guard means repeated calls with the same value neither toggle the spinner nor fire a state
   * change again.
   */
  private fun setTerminalInProgress(terminalInProgress: Boolean) {
    if (this.terminalInProgress != terminalInProgress) {
      this.terminalInProgress = terminalInProgress
      setSpinningVisible(terminalInProgress)
      fireStateChanged()
    }
  }

  private fun setSpinningVisible(visible: Boolean) {
    spinningLabel.isVisible = visible
    // The parent is revalidated and repainted so the header row lays out again when the icon
    // appears or disappears; before the label is added there is no parent, and this step is
    // skipped.
    spinningLabel.parent?.let {
      it.revalidate()
      it.repaint()
    }
  }

  override fun dispose() {
    try {
      // A failure to close is only logged, so super.dispose still runs.
      pipe.close()
    }
    catch (e: IOException) {
      LOG.warn("Failed to close terminal pipe", e)
    }
    super.dispose()
  }

  companion object {

    @JvmStatic
    protected val LOG: Logger = Logger.getInstance(DockerTargetPullImageStep::class.java)

    /**
     * Used to compute reasonable default value of the terminal width
     */
    const val SAMPLE_PULL_LINE: String = "82654790da96: Downloading [========================================>               ]  188.3MB/262.3MB"
  }

}
