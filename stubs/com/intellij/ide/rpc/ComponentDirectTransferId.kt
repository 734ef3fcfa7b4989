// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide.rpc

import javax.swing.JComponent

/** Names a backend component that a frontend shows in place. */
class ComponentDirectTransferId(val component: JComponent)
