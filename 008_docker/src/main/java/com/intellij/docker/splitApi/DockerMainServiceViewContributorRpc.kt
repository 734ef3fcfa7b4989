/*
 * The frontend's Docker view calls this contract when it opens. getInstance resolves the remote
 * proxy through the platform's provider service on each call.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.project.ProjectId
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor

/** What the frontend's Docker view asks of the backend when it opens. */
@Rpc
interface DockerMainServiceViewContributorRpc : RemoteApi<Unit> {
  /**
   * The view's opening coroutine calls this first, before connectToKnownDockerServers and before
   * subscribing to server events.
   */
  suspend fun addDefaultServerAfterServiceViewOpeningIfNeeded()
  suspend fun connectToKnownDockerServers(projectId: ProjectId)

  companion object {
    suspend fun getInstance(): DockerMainServiceViewContributorRpc =
      RemoteApiProviderService.resolve(remoteApiDescriptor<DockerMainServiceViewContributorRpc>())
  }
}
