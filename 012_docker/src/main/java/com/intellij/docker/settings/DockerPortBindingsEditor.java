/*
 * Builds the port-binding table on TableWithCardEditor. Four columns read a
 * DockerPortBindingImpl's container port, protocol, host IP and host port, and new rows start with
 * protocol tcp. Each row is edited in a four-row form that turns the text fields into the
 * binding's types on apply and back into text on reset, storing blank host fields as null.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.Column;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Table of port bindings; a binding is edited as the container port with its protocol and the
 * host IP and port, where empty host fields leave the choice to Docker.
 */
public class DockerPortBindingsEditor extends TableWithCardEditor<DockerPortBindingImpl, DockerPortBindingsEditor.ColumnBase> {
  public DockerPortBindingsEditor() {
    super(new ColumnBase[]{new ColumnBase("Container port") {
      @Override
      public Object getColumnValue(DockerPortBindingImpl binding) {
        return binding.getContainerPort();
      }
    }, new ColumnBase("Protocol") {
      @Override
      public Object getColumnValue(DockerPortBindingImpl binding) {
        return binding.getProtocol();
      }
    }, new ColumnBase("Host IP") {
      @Override
      public Object getColumnValue(DockerPortBindingImpl binding) {
        return binding.getHostIp();
      }
    }, new ColumnBase("Host port") {
      @Override
      public Object getColumnValue(DockerPortBindingImpl binding) {
        return binding.getHostPort();
      }
    }});
  }

  @Override
  protected DockerPortBindingImpl createItem() {
    DockerPortBindingImpl binding = new DockerPortBindingImpl();
    // Gives a new row a value from the combo box's tcp/udp list, so reset selects tcp rather than
    // clearing the selection.
    binding.setProtocol("tcp");
    return binding;
  }

  @Override
  protected DockerPortBindingImpl cloneItem(DockerPortBindingImpl from) {
    return new DockerPortBindingImpl(from);
  }

  @Override
  protected Configurable createItemConfigurable(DockerPortBindingImpl binding) {
    JTextField containerPortField = new JTextField();
    JComboBox<String> protocolBox = new JComboBox<>(new String[]{"tcp", "udp"});
    JTextField hostIpField = new JTextField();
    JTextField hostPortField = new JTextField();
    JPanel panel = new JPanel(new GridLayout(4, 2));
    panel.add(new JLabel("Container port:"));
    panel.add(containerPortField);
    panel.add(new JLabel("Protocol:"));
    panel.add(protocolBox);
    panel.add(new JLabel("Host IP:"));
    panel.add(hostIpField);
    panel.add(new JLabel("Host port:"));
    panel.add(hostPortField);
    return new Configurable() {
      @Override
      public String getDisplayName() {
        return "Port binding";
      }

      @Override
      public JComponent createComponent() {
        return panel;
      }

      @Override
      public boolean isModified() {
        return true;
      }

      @Override
      public void apply() throws ConfigurationException {
        // Both ports are parsed before protocol and host IP are set, so a bad host port can leave
        // a new container port written while protocol and host IP keep their old values; the
        // binding reaches the table only after apply succeeds. E.g. " 8080 " and "" give container
        // port 8080 and host port null, while an empty container port makes parseInt throw.
        try {
          binding.setContainerPort(Integer.parseInt(containerPortField.getText().trim()));
          String hostPort = hostPortField.getText().trim();
          binding.setHostPort(hostPort.isEmpty() ? null : Integer.valueOf(hostPort));
        }
        catch (NumberFormatException e) {
          throw new ConfigurationException("A port is a number");
        }
        binding.setProtocol((String)protocolBox.getSelectedItem());
        // nullize turns an empty trimmed IP into null, matching the empty host port that is stored
        // as null.
        binding.setHostIp(StringUtil.nullize(hostIpField.getText().trim()));
      }

      @Override
      public void reset() {
        // A container port of 0 and a null host port are both shown as empty fields rather than as
        // numbers.
        containerPortField.setText(binding.getContainerPort() == 0 ? "" : String.valueOf(binding.getContainerPort()));
        protocolBox.setSelectedItem(binding.getProtocol());
        hostIpField.setText(binding.getHostIp());
        hostPortField.setText(binding.getHostPort() == null ? "" : String.valueOf(binding.getHostPort()));
      }
    };
  }

  public abstract static class ColumnBase extends Column<DockerPortBindingImpl> {
    public ColumnBase(String name) {
      super(name);
    }
  }
}
