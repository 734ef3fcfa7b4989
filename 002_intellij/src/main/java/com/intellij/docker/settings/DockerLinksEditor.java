/*
 * Edits a list of container links as a two-column table of container name and alias, with a small
 * form of two text fields for the selected link. The constructor gives the base table editor its
 * columns, and the overrides supply how a link is made, copied and turned into an editable form.
 * The form writes to the link only in apply, which rejects an empty name and falls back to the
 * name for a blank alias; reset copies the link's stored values back into the fields.
 */
package com.intellij.docker.settings;

import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.util.Column;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Table of links to other containers of the server; a link is edited as the container's name and the alias it
 * has in this container (its name when empty).
 */
public class DockerLinksEditor extends TableWithCardEditor<DockerLinkImpl, DockerLinksEditor.ColumnBase> {
  public DockerLinksEditor(RemoteServer server) {
    // Each column reads its cell straight from the link, name first and alias second, so the table
    // shows the stored values, not the unapplied text of the form.
    super(new ColumnBase[]{new ColumnBase("Container name") {
      @Override
      public Object getColumnValue(DockerLinkImpl link) {
        return link.getName();
      }
    }, new ColumnBase("Alias") {
      @Override
      public Object getColumnValue(DockerLinkImpl link) {
        return link.getAlias();
      }
    }});
  }

  @Override
  protected DockerLinkImpl createItem() {
    return new DockerLinkImpl();
  }

  @Override
  protected DockerLinkImpl cloneItem(DockerLinkImpl from) {
    // Built with the link's copy constructor.
    return new DockerLinkImpl(from);
  }

  @Override
  protected Configurable createItemConfigurable(DockerLinkImpl link) {
    // The fields are captured by the returned Configurable, which reads and writes them; each call
    // builds a fresh panel bound to this one link.
    JTextField nameField = new JTextField();
    JTextField aliasField = new JTextField();
    // GridLayout fills row by row, so the adds below must stay in label, field order to give two
    // rows of label and field.
    JPanel panel = new JPanel(new GridLayout(2, 2));
    panel.add(new JLabel("Container name:"));
    panel.add(nameField);
    panel.add(new JLabel("Alias:"));
    panel.add(aliasField);
    return new Configurable() {
      @Override
      public String getDisplayName() {
        return "Link";
      }

      @Override
      public JComponent createComponent() {
        return panel;
      }

      @Override
      public boolean isModified() {
        // Reports a change even when nothing was edited, so a caller that checks this before
        // applying will always apply.
        return true;
      }

      @Override
      public void apply() throws ConfigurationException {
        // Trimmed before the check, so a name of only spaces counts as empty; the exception is
        // thrown before the link is touched, leaving it unchanged.
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
          throw new ConfigurationException("Container name required");
        }
        link.setName(name);
        // A blank alias becomes the name, e.g. name "db" with alias "  " stores alias "db"; any
        // other alias is stored trimmed.
        link.setAlias(StringUtil.isEmptyOrSpaces(aliasField.getText()) ? name : aliasField.getText().trim());
      }

      @Override
      public void reset() {
        // Discards unapplied edits by reloading the link's current values.
        nameField.setText(link.getName());
        aliasField.setText(link.getAlias());
      }
    };
  }

  /**
   * Fixes the column type to links so the constructor's column array can be built from anonymous
   * subclasses.
   */
  public abstract static class ColumnBase extends Column<DockerLinkImpl> {
    public ColumnBase(String name) {
      super(name);
    }
  }
}
