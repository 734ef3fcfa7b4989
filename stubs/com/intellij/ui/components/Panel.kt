// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.components

import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JPanel

open class Panel(layout: LayoutManager? = BorderLayout()) : JPanel(layout)
