/*
 * Shows volume bindings as a table of container path, host path and read-only columns, and edits
 * each row through a DockerVolumeBindingConfigurable built for the same server. The server is
 * shared by the host path column and every row editor. Both translate host paths through the
 * server's path mappings, so the table and the editor show the same local form of each path.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.Column;

public class DockerVolumeBindingsEditor extends TableWithCardEditor<DockerVolumeBindingImpl, DockerVolumeBindingsEditor.ColumnBase> {
  private RemoteServer myServer;

  public DockerVolumeBindingsEditor(RemoteServer server) {
    // The host path column is overridden inline to show the stored path translated back by
    // toLocalPath. It reads the constructor parameter rather than myServer, because myServer is
    // not yet assigned while the super call runs.
    super(new ColumnBase[]{new ContainerPathColumn(), new HostPathColumn() {
      @Override
      public Object getColumnValue(DockerVolumeBindingImpl row) {
        return DockerVolumeBindingConfigurable.toLocalPath(server, row.getHostPath());
      }
    }, new ReadOnlyColumn()
    });
    myServer = server;
  }

  @Override
  protected DockerVolumeBindingImpl createItem() {
    return new DockerVolumeBindingImpl();
  }

  @Override
  protected DockerVolumeBindingImpl cloneItem(DockerVolumeBindingImpl from) {
    return new DockerVolumeBindingImpl(from);
  }

  @Override
  protected Configurable createItemConfigurable(DockerVolumeBindingImpl from) {
    // Passing the server lets the row editor turn the local path the user picks into the mapped
    // remote form on apply, and turn it back on reset.
    return new DockerVolumeBindingConfigurable(from, myServer);
  }

  public static abstract class ColumnBase extends Column<DockerVolumeBindingImpl> {
    public ColumnBase(String name) {
      super(name);
    }
  }

  private static class ContainerPathColumn extends ColumnBase {
    public ContainerPathColumn() {
      super("Container path");
    }

    @Override
    public Object getColumnValue(DockerVolumeBindingImpl mapping) {
      return mapping.getContainerPath();
    }
  }

  private static class HostPathColumn extends ColumnBase {
    public HostPathColumn() {
      super("Host path");
    }

    @Override
    public Object getColumnValue(DockerVolumeBindingImpl mapping) {
      // Returns the raw stored path. The table uses the inline override above, which shows the
      // mapped local form instead.
      return mapping.getHostPath();
    }
  }

  private static class ReadOnlyColumn extends ColumnBase {
    public ReadOnlyColumn() {
      super("Read only");
    }

    @Override
    public Object getColumnValue(DockerVolumeBindingImpl mapping) {
      return mapping.isReadOnly();
    }

    @Override
    public Class<?> getValueClass() {
      // Declaring Boolean matches the value from isReadOnly, so the column can be treated as a
      // boolean column.
      return Boolean.class;
    }

    @Override
    public boolean needPack() {
      return true;
    }
  }
}
