/*
 * Final step of a Docker target wizard, where the user sets up a language runtime for the chosen
 * image. createMainPanel builds a default runtime config and a form bound to it. _init resets the
 * form, runs the runtime's introspector on the image if there is one, and resets the form again
 * when that finishes. On Finish, doCommit writes the form into the config, adds it to the model's
 * subject and names the target after the image tag. createMainPanel must run before the other
 * members that touch configurable, since it is lateinit.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.intellij.execution.target.LanguageRuntimeConfiguration
import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.LanguageRuntimeType.Introspectable
import com.intellij.execution.target.getRuntimeType
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.panels.VerticalLayout
import com.intellij.util.concurrency.EdtExecutorService
import com.intellij.util.ui.JBUI
import java.util.concurrent.CompletableFuture
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.annotations.NonNls

class ConfigureLanguageStep(model: DockerTargetWizardModel) : DockerTargetStepBase(model) {
  private lateinit var configurable: Configurable

  private var languageConfig: LanguageRuntimeConfiguration? = null

  override fun getStepId(): Any = ID

  /**
   * The previous step depends on whether the image was built or pulled.
   */
  override fun getPreviousStepId(): Any = if (model.subject.values.buildNotPull) DockerTargetBuildImageStep.ID else DockerTargetPullImageStep.ID

  override fun getNextStepId(): Any? = null

  /**
   * Stays false until createMainPanel has stored a config.
   */
  override fun isComplete(): Boolean = languageConfig != null

  override fun createTopPanel(): JComponent {
    val top = JPanel(VerticalLayout(VGAP)).apply {
      add(wizardDescriptionLabel().also { it.border = JBUI.Borders.emptyBottom(LARGE_VGAP) }, VerticalLayout.TOP)

      // With no language the title shows only "3/3. " in bold.
      val sectionTitle = LABEL_TEMPLATE.format(model.language?.configurableDescription.orEmpty())
      add(JBLabel(sectionTitle), VerticalLayout.TOP)
    }

    return top
  }

  override fun _init() {
    configurable.reset()
    // If there is no introspectable, the only thing that happens is the first reset.
    model.createIntrospectable()?.let {
      promiseIntrospect(it)?.let { future ->
        future.thenAcceptAsync({
                                 // Resetting again loads the values the introspector found into
                                 // the form, on the EDT because this is Swing.
                                 configurable.reset()
                               }, EdtExecutorService.getInstance())?.exceptionally {
          // Failures are logged and the chain completes with null, so nothing is rethrown.
          Logger.getInstance(ConfigureLanguageStep::class.java).error(it)
          null
        }
      }
    }
  }

  override fun createMainPanel(): JComponent {
    // Throws if no language was chosen on an earlier step.
    val languageType = model.language!!
    languageType.createInstanceAndConfigurable(model.project).also {
      languageConfig = it.first
      configurable = it.second
    }

    return configurable.createComponent()!!
  }

  override fun getPreferredFocusedComponent(): JComponent? = configurable.preferredFocusedComponent

  override fun doCommit(commitType: CommitType?) {
    val result = model.subject
    // Only Finish writes the form; any other commit type leaves the subject as it is.
    if (commitType === CommitType.Finish) {
      configurable.apply()

      // languageConfig's state is now mutated by `configurable.apply`
      languageConfig?.let {
        result.addLanguageRuntime(it)
      }

      // Use the image tag as display name
      val displayName = result.values.imageTag
      // A null or blank tag keeps the existing display name.
      if (!displayName.isNullOrBlank()) {
        result.displayName = displayName
      }
    }

    if (commitType === CommitType.Prev) {
      // Going back takes this step's config off the subject again.
      languageConfig?.let { model.subject.removeLanguageRuntime(it) }
    }
  }

  /**
   * Null when there is no config or the runtime has no introspector, and the caller then skips the
   * async reset.
   */
  private fun promiseIntrospect(image: Introspectable): CompletableFuture<*>? =
    languageConfig?.let {
      getRuntimeType(it).createIntrospector(it)?.introspect(image)
    }

  companion object {
    @NonNls
    private const val LABEL_TEMPLATE = "<html><b>3/3. %s</b></html>"

    @JvmStatic
    val ID: Any = ConfigureLanguageStep::class

    /**
     * The form is bound to the same config instance it returns, so apply writes into the object
     * that doCommit adds.
     */
    fun <C : LanguageRuntimeConfiguration> LanguageRuntimeType<C>.createInstanceAndConfigurable(
      project: Project,
    ): Pair<C, Configurable> {
      val config = createDefaultConfig()
      val configurable = createConfigurable(project, config)
      return config to configurable
    }
  }
}
