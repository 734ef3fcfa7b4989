/*
 * Builds a vertical list of radio-button options, each paired with a component that starts enabled
 * only if its button starts selected. Create the container with newRadioButtonPanel, then call
 * addRadioButton once per option with one shared ButtonGroup so that only one option stays
 * selected.
 */
package com.intellij.docker.ui.utils

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.Badge
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.Panel
import com.intellij.util.ui.UIUtil
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import net.miginfocom.swing.MigLayout

fun newRadioButtonPanel(): JPanel =
  Panel(layout = MigLayout(LC().noGrid().insets("0 10 0 0").gridGap("0", "0")))

fun JPanel.addRadioButton(component: JComponent, @NlsContexts.RadioButton label: String, index: Int, selected: Boolean, buttonsGroup: ButtonGroup, isBeta: Boolean): JBRadioButton {
  val isPanel = component is DialogPanel

  // Dialog panels get a top inset of 8 instead of 5.
  val wrapper = Panel(layout = MigLayout(LC().noGrid().insets("${if (isPanel) 8 else 5} 0 5 5").gridGap("0", "0")))

  val button = JBRadioButton(label).also {
    it.isSelected = selected
    buttonsGroup.add(it)

    // Enablement is set once, from the initial selection.
    UIUtil.setEnabled(component, it.isSelected, true)
  }

  wrapper.add(button)

  if (isBeta) {
    wrapper.add(JBLabel(Badge.beta))
  }

  // Dialog panels go on their own line, indented under the radio button
  wrapper.add(component, if (isPanel) CC().newline().pad(0, 15, 0, 0) else null)

  // Clamping keeps an oversized index valid: with 2 existing children, index 5 becomes 2, which
  // appends the option; "wrap" starts a new row after each option.
  add(wrapper, "wrap", index.coerceAtMost(components.size))
  revalidate()
  repaint()
  return button
}
