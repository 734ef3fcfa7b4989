/*
 * Registers a backend implementation for each of the five Docker RPC interfaces. Calls from the
 * client to any of these interfaces are served by the object that the paired lambda builds.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

private class BackendDockerRpcServicesProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<DockerTreeFilterRpc>()) {
      BackendDockerTreeFilterRpc()
    }
    remoteApi(remoteApiDescriptor<DockerMainServiceViewContributorRpc>()) {
      BackendDockerMainServiceViewContributorRpc()
    }
    remoteApi(remoteApiDescriptor<DockerServerRuntimeRpc>()) {
      BackendDockerRuntimeRpc()
    }
    remoteApi(remoteApiDescriptor<DockerServiceViewUiUpdatesRpc>()) {
      BackendDockerServiceViewUiUpdatesRpc()
    }
    remoteApi(remoteApiDescriptor<DockerDeferredRuntimeRpc>()) {
      BackendDockerDeferredRuntimeRpc()
    }
  }
}
