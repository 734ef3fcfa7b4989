// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.actionSystem.impl;

import javax.swing.JComponent;

public class ActionButton extends JComponent {
}
