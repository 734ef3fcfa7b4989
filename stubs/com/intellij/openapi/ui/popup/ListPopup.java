// Stand-in of the host IDE's API (not the IDE itself): a list popup prints its items and takes the next answer
// given to the host as the text of the chosen item; with none, nothing is chosen.
package com.intellij.openapi.ui.popup;

import com.intellij.host.Answers;
import com.intellij.openapi.actionSystem.DataContext;

public class ListPopup {
  private final ListPopupStep<Object> myStep;

  @SuppressWarnings("unchecked")
  ListPopup(ListPopupStep<?> step) {
    myStep = (ListPopupStep<Object>)step;
  }

  public void show(com.intellij.ui.awt.RelativePoint point) {
    showInBestPositionFor(null);
  }

  public void showInBestPositionFor(DataContext dataContext) {
    // one piece, so that no console's line comes between its lines
    StringBuilder items = new StringBuilder("[" + myStep.getTitle() + "]");
    for (Object value : myStep.getValues()) items.append("\n  " + myStep.getTextFor(value));
    System.out.println(items);
    String answer = Answers.next();
    if (answer == null) return;
    for (Object value : myStep.getValues()) {
      if (answer.equals(myStep.getTextFor(value))) {
        PopupStep<?> next = myStep.onChosen(value, true);
        if (next == PopupStep.FINAL_CHOICE && myStep.getFinalRunnable() != null) myStep.getFinalRunnable().run();
        return;
      }
    }
    throw new IllegalArgumentException("no item '" + answer + "' in " + myStep.getTitle());
  }
}
