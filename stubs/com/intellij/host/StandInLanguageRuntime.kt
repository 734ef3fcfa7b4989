// Stand-in of a language plug-in of the host (not the IDE itself): a language runtime that a run target's wizard sets
// up. Its introspector runs a script on the target (echo $HOME) and reads one variable of it (PATH).
package com.intellij.host

import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import java.awt.GridLayout
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class StandInLanguageRuntime : LanguageRuntimeType<StandInLanguageRuntime.Config>("shell") {
  class Config : LanguageRuntimeConfiguration("shell") {
    var home: String = ""
    var path: String = ""

    override fun toString() = "shell home=\"$home\" path=\"$path\""
  }

  override val displayName = "Shell"
  override val configurableDescription = "Configure Shell"
  override val launchDescription = "Run shell scripts"

  override fun createDefaultConfig() = Config()

  override fun createConfigurable(project: Project, config: Config): Configurable = object : Configurable {
    private val home = JTextField()
    private val path = JTextField()

    override fun getDisplayName() = "Shell"

    override fun createComponent(): JComponent = JPanel(GridLayout(0, 2)).apply {
      add(JLabel("Home:")); add(home)
      add(JLabel("PATH:")); add(path)
    }

    override fun reset() {
      home.text = config.home
      path.text = config.path
    }

    override fun isModified() = true

    override fun apply() {
      config.home = home.text
      config.path = path.text
    }
  }

  override fun createIntrospector(config: Config) = object : Introspector<Config> {
    override fun introspect(subject: Introspectable): CompletableFuture<Config> =
      subject.promiseExecuteScript("echo \$HOME").thenApply {
        config.home = it.orEmpty().trim()
        config.path = subject.getEnvironmentVariable("PATH").orEmpty()
        config
      }.also { PENDING.add(it) }
  }

  companion object {
    /** The introspections started, for the host to await before it shows their results. */
    val PENDING: MutableList<CompletableFuture<*>> = java.util.concurrent.CopyOnWriteArrayList()
  }
}
