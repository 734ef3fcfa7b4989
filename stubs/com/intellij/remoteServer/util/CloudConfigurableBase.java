// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.util;

import com.intellij.openapi.options.ConfigurationException;
import com.intellij.remoteServer.RemoteServerConfigurable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.ServerConfiguration;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** A server's settings screen over its configuration: the screen is the main panel, apply writes the core settings. */
public abstract class CloudConfigurableBase<C extends ServerConfiguration> extends RemoteServerConfigurable {
  private final ServerType<C> myCloudType;
  protected final C myConfiguration;

  protected CloudConfigurableBase(ServerType<C> cloudType, C configuration) {
    myCloudType = cloudType;
    myConfiguration = configuration;
  }

  protected abstract JComponent getMainPanel();

  protected abstract JTextField getEmailTextField();

  protected abstract JPasswordField getPasswordField();

  protected abstract void applyCoreTo(C configuration) throws ConfigurationException;

  protected boolean isCoreConfigEqual(C configuration, C copy) {
    return true;
  }

  @Override
  public String getDisplayName() {
    return myCloudType.getPresentableName();
  }

  @Override
  public JComponent createComponent() {
    return getMainPanel();
  }

  @Override
  public void apply() throws ConfigurationException {
    applyCoreTo(myConfiguration);
  }
}
