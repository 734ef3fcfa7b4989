/*
 * Builds a MigLayout panel of radio-button rows, each button paired with a component.
 * addRadioButton wraps one button and its component, adds the button to the caller's ButtonGroup,
 * inserts the row, then revalidates and repaints.
 */
package com.intellij.docker.ui.utils

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.Panel
import com.intellij.util.ui.UIUtil

import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel

import kotlin.math.min

import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import net.miginfocom.swing.MigLayout

fun newRadioButtonPanel(): JPanel {
    return Panel(layout = MigLayout(LC().noGrid().insets("0 10 0 0").gridGap("0", "0")))
}

fun JPanel.addRadioButton(
    component: JComponent,
    @NlsContexts.RadioButton label: String,
    index: Int,
    selected: Boolean,
    buttonsGroup: ButtonGroup
): JBRadioButton {
    val isPanel = component is DialogPanel
    val wrapper = Panel(layout = MigLayout(LC().noGrid().insets("${if (isPanel) 8 else 5} 0 5 5").gridGap("0", "0")))
    val button = JBRadioButton(label).apply {
        isSelected = selected
    }
    buttonsGroup.add(button)
    // The component's enabled state is set once here, from the button's starting selection.
    UIUtil.setEnabled(component, button.isSelected, true)
    wrapper.add(button)
    wrapper.add(component, if (isPanel) {
        CC().newline().pad(0, 15, 0, 0)
    } else {
        null
    })
    // The index is clamped to the row count, so index 5 with 2 rows appends at position 2.
    this.add(wrapper, "wrap", min(index, this.components.size))
    this.revalidate()
    this.repaint()
    return button
}
