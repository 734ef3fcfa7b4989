// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.execution.configurations;

import com.intellij.openapi.projectRoots.Sdk;

public class JavaParameters {
  private final ParametersList myVMParameters = new ParametersList();
  private Sdk myJdk;

  public ParametersList getVMParametersList() {
    return myVMParameters;
  }

  public void setJdk(Sdk jdk) {
    myJdk = jdk;
  }
}
