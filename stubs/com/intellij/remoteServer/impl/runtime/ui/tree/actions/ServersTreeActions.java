// Stand-in of the host IDE (not the IDE itself): its own actions on a selected server node.
package com.intellij.remoteServer.impl.runtime.ui.tree.actions;

import com.intellij.execution.services.ServiceViewDescriptor;
import com.intellij.host.Answers;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.impl.runtime.ui.tree.ServersTreeStructure;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.intellij.remoteServer.runtime.ServerConnectionManager;

public final class ServersTreeActions {
  /** The node selected in the Services view. */
  public static final DataKey<Object> SELECTED_ITEM = DataKey.create("selectedItem");
  /** All the nodes selected in the Services view. */
  public static final DataKey<Object[]> SELECTED_ITEMS = DataKey.create("selectedItems");
  /** The Services view's descriptors of the selected nodes. */
  public static final DataKey<ServiceViewDescriptor[]> SELECTED_DESCRIPTORS = DataKey.create("selectedDescriptors");

  private static RemoteServer<?> selectedServer(AnActionEvent e) {
    return e.getData(SELECTED_ITEM) instanceof ServersTreeStructure.RemoteServerNode node ? node.getServer() : null;
  }

  /**
   * Adds a server of the type named by the dialog's answer, with that type's default configuration; further answers
   * fill the type's settings screen, whose OK applies them (a refused OK adds nothing).
   */
  public static final class AddServer extends AnAction {
    @Override
    public void actionPerformed(AnActionEvent e) {
      String typeName = Answers.next();
      for (ServerType<?> type : ServerType.EP_NAME.getExtensionList()) {
        if (type.getPresentableName().equals(typeName)) {
          RemoteServer<?> server = RemoteServersManager.getInstance().createServer(type);
          if (Answers.hasNext() && !ShowSettingsUtil.edit(null, configurable(type, server))) return;
          RemoteServersManager.getInstance().addServer(server);
          return;
        }
      }
      throw new IllegalArgumentException("no server type named " + typeName);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Configurable configurable(ServerType type, RemoteServer server) {
    return type.createServerConfigurable(server.getConfiguration());
  }

  /** The Services view's Delete: the remover of each selected node, as its descriptor gives it. */
  public static final class Delete extends AnAction {
    @Override
    public void update(AnActionEvent e) {
      ServiceViewDescriptor[] descriptors = e.getData(SELECTED_DESCRIPTORS);
      boolean enabled = descriptors != null && descriptors.length > 0;
      for (int i = 0; enabled && i < descriptors.length; i++) enabled = descriptors[i].getRemover() != null;
      e.getPresentation().setEnabled(enabled);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      for (ServiceViewDescriptor descriptor : e.getData(SELECTED_DESCRIPTORS)) {
        descriptor.getRemover().run();
      }
    }
  }

  /** The Services view's Jump to Source: navigates where the selected node's descriptor leads. */
  public static final class JumpToSource extends AnAction {
    @Override
    public void update(AnActionEvent e) {
      ServiceViewDescriptor[] descriptors = e.getData(SELECTED_DESCRIPTORS);
      e.getPresentation().setEnabled(descriptors != null && descriptors.length == 1 && descriptors[0].getNavigatable() != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      e.getData(SELECTED_DESCRIPTORS)[0].getNavigatable().navigate(true);
    }
  }

  public static final class ConnectServer extends AnAction {
    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(selectedServer(e) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      RemoteServer<?> server = selectedServer(e);
      if (server != null) {
        ServerConnectionManager.getInstance().getOrCreateConnection(server).connect(() -> { });
      }
    }
  }

  public static final class DisconnectServer extends AnAction {
    @Override
    public void update(AnActionEvent e) {
      e.getPresentation().setEnabled(selectedServer(e) != null);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      ServerConnection<?> connection = ServerConnectionManager.getInstance().getConnection(selectedServer(e));
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
