package com.intellij.docker.agent.fix;

import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.WebTarget;
import com.github.dockerjava.core.exec.CreateContainerCmdExec;
import com.intellij.docker.agent.netty.NettyWebTargetFixed;

/**
 * Creates containers through a fresh resource of the factory's host; docker-java's create command
 * already sends HostConfig.AutoRemove.
 */
public class FixedCreateContainerCmdExecWithAutoRemove extends CreateContainerCmdExec {
  public FixedCreateContainerCmdExecWithAutoRemove(WebTarget baseResource, NettyWebTargetFixed factoryResource, DockerClientConfig dockerClientConfig) {
    super(baseResource.path(dockerClientConfig.getApiVersion().asWebPathPart()), dockerClientConfig);
  }
}
