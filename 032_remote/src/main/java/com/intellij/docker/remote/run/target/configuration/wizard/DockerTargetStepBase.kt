/*
 * Base for the Docker wizard steps. Each step's component is built lazily and cached: a
 * BorderLayout with a description header on top and the subclass's main panel in the center.
 * Subclasses supply createMainPanel and may override createTopPanel or createPanel. dispose drops
 * the cached panel, so a later getComponent builds it again.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.execution.target.TargetEnvironmentWizardStep
import com.intellij.openapi.util.ClearableLazyValue
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI

import icons.DockerIcons

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants

abstract class DockerTargetStepBase(val model: DockerTargetWizardModel) : TargetEnvironmentWizardStep("Docker") {
  companion object {
    /**
     * Gaps are passed through JBUIScale.scale once, when the companion is initialized.
     */
    @JvmStatic
    protected val ICON_GAP = JBUIScale.scale(6)
    @JvmStatic
    protected val HGAP = JBUIScale.scale(10)
    @JvmStatic
    protected val VGAP = JBUIScale.scale(4)
    @JvmStatic
    protected val LARGE_VGAP = JBUIScale.scale(12)
  }

  /**
   * Computes createPanel on the first read of value and keeps the result until drop.
   */
  private val panel = object : ClearableLazyValue<JComponent>() {
    override fun compute() = createPanel()
  }
  /**
   * Final, so every step's component comes from the cached panel.
   */
  final override fun getComponent(): JComponent = panel.value

  protected open fun createPanel(): JComponent {
    val result = JPanel(BorderLayout(HGAP, LARGE_VGAP))
    createTopPanel().also { result.add(it, BorderLayout.NORTH) }
    createMainPanel().also { result.add(it, BorderLayout.CENTER) }
    return result
  }

  protected open fun createTopPanel(): JComponent {
    return JPanel(VerticalLayout(LARGE_VGAP)).apply {
      add(wizardDescriptionLabel(), VerticalLayout.TOP)
      JBUI.Borders.emptyBottom(VGAP).also { border = it }
    }
  }

  protected fun wizardDescriptionLabel(): JBLabel {
    val base = "Creating a new Docker target"
    // For example, a launchDescription of "Run Python" gives "Creating a new Docker target to run
    // Python"; with no language the suffix is empty.
    val launchDescription = model.language?.let {
      " to " + StringUtil.decapitalize(it.launchDescription)
    } ?: ""
    return JBLabel(base + launchDescription, DockerIcons.Docker, SwingConstants.LEFT)
  }

  protected open fun createMainPanel(): JComponent = JPanel()

  override fun dispose() {
    super.dispose()
    // After drop, the next getComponent calls createPanel again.
    panel.drop()
  }
}
