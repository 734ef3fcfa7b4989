/*
 * Builds a dialog from fragments. Each fragment is a component with three callbacks: init reads
 * the options into it, apply writes it back, and validation checks the options. Subclasses fill
 * the command panel and the tags panel through builder blocks in their init blocks, so every
 * fragment exists before showAndGet runs each init and shows the dialog. Each validation pass
 * applies every fragment before checking, so the options object holds the edited values even if
 * the dialog is then cancelled.
 */
package com.intellij.docker.ui.fragmentedDialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A dialog that edits an options object as a command line: the command, text fields for its
 * arguments and option tags that are on or off. The fields and tags read the options when the dialog
 * opens and write them back on each check; OK is refused while a check fails. [showAndGet] gives the
 * options, or null when the dialog is cancelled.
 */
sealed class FragmentedDialog<S>(project: Project?, title: String, private val options: S, popupTitle: String, helpId: String?) {
  /**
   * init runs once per showAndGet; apply and validation run on each validation pass of the dialog.
   */
  private class Fragment<S>(val init: (S) -> Unit, val apply: (S) -> Unit, val validation: (S) -> ValidationInfo?)

  /**
   * Kept in the order added, which is the order of apply calls and of reported validation
   * problems.
   */
  private val fragments = mutableListOf<Fragment<S>>()
  /**
   * Protected, so the Commandline subclass can put its command label in first.
   */
  protected val commandPanel = JPanel(GridLayout(0, 1))
  /**
   * One column of rows, bordered and titled with the popup title; group labels and checkboxes
   * appear in the order added.
   */
  private val tagsPanel = JPanel(GridLayout(0, 1)).apply { border = BorderFactory.createTitledBorder(popupTitle) }

  /**
   * init() in the wrapper's initializer calls createCenterPanel, which reads commandPanel and
   * tagsPanel. They are declared above this property so they are already set at that point.
   */
  private val dialog = object : DialogWrapper(project) {
    init {
      setTitle(title)
      init()
    }

    override fun createCenterPanel(): JComponent = JPanel(BorderLayout()).apply {
      add(commandPanel, BorderLayout.NORTH)
      add(tagsPanel, BorderLayout.CENTER)
    }

    // onEach on a list applies all fragments before any validation runs, so each check sees the
    // fully updated options. An empty list lets OK through. For example, three fragments of which
    // only the second fails give one ValidationInfo.
    override fun doValidateAll(): List<ValidationInfo> = fragments.onEach { it.apply(options) }.mapNotNull { it.validation(options) }

    override fun getHelpId(): String? = helpId
  }

  /**
   * init runs before the dialog shows, so the controls start from the current options. On OK the
   * same object comes back, already changed by apply.
   */
  fun showAndGet(): S? {
    fragments.forEach { it.init(options) }
    return if (dialog.showAndGet()) options else null
  }

  /**
   * The tag flag picks the panel: true for tagsPanel, false for commandPanel.
   */
  private fun addFragment(component: JComponent, tag: Boolean, fragment: Fragment<S>) {
    (if (tag) tagsPanel else commandPanel).add(component)
    fragments.add(fragment)
  }

  /**
   * The fragment's lambdas read tag's fields when they are called, so they use whatever block set.
   * A non-null group makes its checkboxes exclusive: selecting one clears the other selected one.
   */
  private fun addTag(name: String, group: ButtonGroup?, block: TagBuilder<S>.() -> Unit) {
    val tag = TagBuilder<S>(JCheckBox(name)).apply(block)
    group?.add(tag.checkBox)
    // init sets the checkbox from getter; apply passes its selection to setter; validation also
    // gets the checkbox.
    addFragment(tag.checkBox, true, Fragment({ tag.checkBox.isSelected = tag.getter(it) },
                                             { tag.setter(it, tag.checkBox.isSelected) },
                                             { tag.validation(tag.checkBox, it) }))
  }

  class TagBuilder<S> internal constructor(internal val checkBox: JCheckBox) {
    /**
     * Defaults: a tag reads as off, writes nothing and never fails validation.
     */
    internal var getter: (S) -> Boolean = { false }
    internal var setter: (S, Boolean) -> Unit = { _, _ -> }
    internal var validation: (JCheckBox, S) -> ValidationInfo? = { _, _ -> null }

    fun setGetter(getter: (S) -> Boolean) { this.getter = getter }
    fun setSetter(setter: (S, Boolean) -> Unit) { this.setter = setter }
    fun setValidation(validation: (JCheckBox, S) -> ValidationInfo?) { this.validation = validation }
    /**
     * The tooltip goes on the checkbox itself.
     */
    fun setPopupDescription(description: String) { checkBox.toolTipText = description }
  }

  /** A dialog built by nested command-line, tags-group and tag builders. */
  class Default<S>(project: Project?, title: String, options: S, popupTitle: String, documentationUrl: String?,
                   builder: Builder<S>.() -> Unit) : FragmentedDialog<S>(project, title, options, popupTitle, documentationUrl) {
    /**
     * The builder runs during construction, so the panels are complete before showAndGet.
     */
    init {
      Builder(this).builder()
    }
  }

  class Builder<S> internal constructor(private val dialog: FragmentedDialog<S>) {
    /**
     * The command label is added before the block runs, so the block's fields follow it in the
     * command panel.
     */
    fun commandLine(command: String, block: CommandLineBuilder<S>.() -> Unit) {
      dialog.commandPanel.add(JLabel(command))
      CommandLineBuilder(dialog).block()
    }

    /**
     * The label goes into tagsPanel before its tags, and each call gets a fresh ButtonGroup.
     */
    fun tagsGroup(name: String, block: TagsGroupBuilder<S>.() -> Unit) {
      val label = JLabel(name)
      dialog.tagsPanel.add(label)
      TagsGroupBuilder(dialog, label).block()
    }

    /**
     * A tag outside any group, toggled on its own.
     */
    fun tag(name: String, block: TagBuilder<S>.() -> Unit) = dialog.addTag(name, null, block)
  }

  class CommandLineBuilder<S> internal constructor(private val dialog: FragmentedDialog<S>) {
    fun <C : JComponent> staticText(component: C, block: StaticTextBuilder<C, S>.() -> Unit) {
      val text = StaticTextBuilder<C, S>(component).apply(block)
      // The component is added as it is, with no option label, and its callbacks receive the
      // component itself.
      dialog.addFragment(component, false, Fragment({ text.init(component, it) }, { text.apply(component, it) }, { text.validation(component, it) }))
    }
  }

  class StaticTextBuilder<C : JComponent, S> internal constructor(private val component: C) {
    /**
     * Defaults do nothing and report no problem.
     */
    internal var init: (C, S) -> Unit = { _, _ -> }
    internal var apply: (C, S) -> Unit = { _, _ -> }
    internal var validation: (C, S) -> ValidationInfo? = { _, _ -> null }

    /**
     * Only a JBTextField gets the placeholder; for any other component the call does nothing.
     */
    fun setEmptyText(text: String) { (component as? JBTextField)?.emptyText?.setText(text) }
    fun setInit(init: (C, S) -> Unit) { this.init = init }
    fun setApply(apply: (C, S) -> Unit) { this.apply = apply }
    fun setValidation(validation: (C, S) -> ValidationInfo?) { this.validation = validation }
  }

  /** Tags of which at most one is on, e.g. the values of one option. */
  class TagsGroupBuilder<S> internal constructor(private val dialog: FragmentedDialog<S>, private val label: JLabel) {
    /**
     * Shared by every tag added through this builder, which keeps at most one of them on.
     */
    private val group = ButtonGroup()

    /**
     * The tooltip goes on the group's label, not on its tags.
     */
    fun setPopupDescription(description: String) { label.toolTipText = description }
    fun tag(name: String, block: TagBuilder<S>.() -> Unit) = dialog.addTag(name, group, block)
  }

  /** A dialog for one command: labelled option fields after the command. */
  class Commandline<S>(project: Project?, title: String, command: String, options: S, popupTitle: String, helpTopic: String?,
                       builder: CommandlineBuilder<S>.() -> Unit) : FragmentedDialog<S>(project, title, options, popupTitle, helpTopic) {
    /**
     * The command label is added first, then the builder adds its rows below it.
     */
    init {
      commandPanel.add(JLabel(command))
      CommandlineBuilder(this).builder()
    }
  }

  class CommandlineBuilder<S> internal constructor(private val dialog: FragmentedDialog<S>) {
    /**
     * The block runs before the placeholder is set, so the emptyText the block sets is used; a
     * null emptyText sets an empty placeholder.
     */
    fun <C : JComponent> staticTextWithLabel(component: C, option: String, block: LabeledText<C, S>.() -> Unit) {
      val text = LabeledText<C, S>(component).apply(block)
      (component as? JBTextField)?.emptyText?.setText(text.emptyText ?: "")
      // The option name sits on the left and the component fills the rest of the row.
      val row = JPanel(BorderLayout()).apply {
        add(JLabel(option), BorderLayout.WEST)
        add(component, BorderLayout.CENTER)
      }
      // The callbacks receive the LabeledText, not the component; its component property reaches
      // the control.
      dialog.addFragment(row, false, Fragment({ text.init(text, it) }, { text.apply(text, it) }, { text.validation(text, it) }))
    }
  }

  /**
   * Unlike StaticTextBuilder, these are public vars that the block assigns directly.
   */
  class LabeledText<C : JComponent, S> internal constructor(val component: C) {
    var emptyText: String? = null
    var init: (LabeledText<C, S>, S) -> Unit = { _, _ -> }
    var apply: (LabeledText<C, S>, S) -> Unit = { _, _ -> }
    var validation: (LabeledText<C, S>, S) -> ValidationInfo? = { _, _ -> null }
  }
}
