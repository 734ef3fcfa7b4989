// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote;

import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsType;

/** What a remote SDK keeps beside its interpreter path: its credentials, of one credentials type. */
public class RemoteSdkAdditionalData {
  private CredentialsType<?> myType;
  private Object myCredentials;

  public <T> void setCredentials(CredentialsType<T> type, T credentials) {
    myType = type;
    myCredentials = credentials;
  }

  public Object getCredentials() {
    return myCredentials;
  }

  /** Runs the case of the credentials' type, if one is given. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void switchOnConnectionType(CredentialsCase... cases) {
    for (CredentialsCase credentialsCase : cases) {
      if (credentialsCase.getType() == myType) {
        credentialsCase.process(myCredentials);
        return;
      }
    }
  }
}
