// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;

import java.awt.Component;

/** The data context of a component: the first answer of the data providers from it up to its root. */
public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  public DataContext getDataContext(Component component) {
    return dataId -> {
      for (Component c = component; c != null; c = c.getParent()) {
        if (c instanceof DataProvider provider) {
          Object data = provider.getData(dataId);
          if (data != null) return data;
        }
      }
      return null;
    };
  }
}
