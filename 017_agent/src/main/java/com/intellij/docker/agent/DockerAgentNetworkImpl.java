/*
 * Every engine call runs inside an ApiTaskBase, so a failure goes to the error handler instead of
 * being thrown. All calls address the network by the id of the last Network read, and getName
 * reads that same object; only reinspect replaces it.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.ContainerNetwork;
import com.github.dockerjava.api.model.Network;

/**
 * A network as listed by the engine; it has no container and no image.
 */
public class DockerAgentNetworkImpl extends DockerAgentEngineObjectBase implements DockerAgentNetwork {
  /**
   * Volatile, so a reinspect on one thread is seen by readers on other threads.
   */
  private volatile Network myNetwork;

  public DockerAgentNetworkImpl(DockerAgentContext context, Network network) {
    super(context);
    myNetwork = network;
  }

  @Override
  public Network getNetwork() {
    return myNetwork;
  }

  @Override
  public Network reinspect() {
    return new ApiTaskBase<Network>(getErrorHandler()) {
      @Override
      protected Network doPerform() {
        // If the inspection throws, the field keeps its old value and perform returns null.
        myNetwork = getClient().inspectNetworkCmd().withNetworkId(myNetwork.getId()).exec();
        return myNetwork;
      }
    }.perform();
  }

  @Override
  public boolean connectContainer(String containerId, ContainerNetwork config) {
    // perform returns null on failure, which TRUE.equals turns into false.
    return Boolean.TRUE.equals(new ApiTaskBase<Boolean>(getErrorHandler()) {
      @Override
      protected Boolean doPerform() {
        getClient().connectToNetworkCmd().withNetworkId(myNetwork.getId()).withContainerId(containerId).withContainerNetwork(config).exec();
        return true;
      }
    }.perform());
  }

  @Override
  public boolean disconnectContainer(String containerId) {
    return Boolean.TRUE.equals(new ApiTaskBase<Boolean>(getErrorHandler()) {
      @Override
      protected Boolean doPerform() {
        getClient().disconnectFromNetworkCmd().withNetworkId(myNetwork.getId()).withContainerId(containerId).exec();
        return true;
      }
    }.perform());
  }

  @Override
  public void deleteNetwork() {
    new ApiTaskBase<Void>(getErrorHandler()) {
      @Override
      protected Void doPerform() {
        // The removed network stays in the field, so getName still answers its name.
        getClient().removeNetworkCmd(myNetwork.getId()).exec();
        return null;
      }
    }.perform();
  }

  @Override
  public String getUniqueName() {
    return getName();
  }

  @Override
  public String getName() {
    return myNetwork.getName();
  }
}
