// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;
import java.util.List;

public interface ListPopupStep<T> extends PopupStep<T> {
  List<T> getValues();

  String getTextFor(T value);

  Icon getIconFor(T value);

  PopupStep onChosen(T selectedValue, boolean finalChoice);
}
