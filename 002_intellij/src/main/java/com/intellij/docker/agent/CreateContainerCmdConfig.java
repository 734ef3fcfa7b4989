/*
 * Holds create-container settings in the docker-java command bean but cannot run them, because the
 * executor given to the superclass throws UnsupportedOperationException. Stdin starts attached and
 * kept open. Its JSON form gains a _comment property and leaves out the capability add and drop
 * lists.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.CreateContainerResponse;
import com.github.dockerjava.api.model.Capability;
import com.github.dockerjava.core.command.CreateContainerCmdImpl;

public class CreateContainerCmdConfig extends CreateContainerCmdImpl {
  @JsonProperty("_comment")
  private String myComment = "";

  public CreateContainerCmdConfig() {
    super(
      new CreateContainerCmd.Exec() {
        @Override
        public CreateContainerResponse exec(CreateContainerCmd params) {
          throw new UnsupportedOperationException();
        }
      },
      null,
      "");

    withAttachStdin(true);
    withStdinOpen(true);
  }

  @JsonIgnore
  @Override
  public Capability[] getCapAdd() {
    return super.getCapAdd();
  }

  @JsonIgnore
  @Override
  public Capability[] getCapDrop() {
    return super.getCapDrop();
  }

}
