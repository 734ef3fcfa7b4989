// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.List;

/** Chooses one of the host's servers of the given types: a combo box of their names. */
public class CloudAccountSelectionEditor {
  private final JPanel myMainPanel = new JPanel(new BorderLayout());
  private final ComboBox<String> myAccounts = new ComboBox<>();
  private final List<? extends ServerType<?>> myTypes;
  private Runnable myListener;

  public CloudAccountSelectionEditor(List<? extends ServerType<?>> types) {
    myTypes = types;
    DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
    for (RemoteServer<?> server : RemoteServersManager.getInstance().getServers()) {
      if (myTypes.contains(server.getType())) model.addElement(server.getName());
    }
    myAccounts.setModel(model);
    myAccounts.addActionListener(e -> {
      if (myListener != null) myListener.run();
    });
    myMainPanel.add(myAccounts, BorderLayout.CENTER);
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public void setAccountSelectionListener(Runnable listener) {
    myListener = listener;
  }

  public RemoteServer<?> getSelectedAccount() {
    String name = (String)myAccounts.getSelectedItem();
    for (ServerType<?> type : myTypes) {
      RemoteServer<?> server = name == null ? null : RemoteServersManager.getInstance().findByName(name, type);
      if (server != null) return server;
    }
    return null;
  }

  public void setSelectedAccount(String name) {
    myAccounts.setSelectedItem(name);
  }
}
