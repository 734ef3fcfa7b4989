// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
}
