/*
 * Wraps a deployment that is still deploying or has already failed, and reports its job as a flow.
 * jobState re-reads the state every 250 ms and emits only when the state changes. It never
 * completes on its own, so a collector has to cancel it.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.splitApi.DockerDeferredRuntimeDto
import com.intellij.docker.splitApi.DockerJobStatusDto
import com.intellij.docker.splitApi.DockerRuntimeDto
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import java.util.UUID

/**
 * A deployment under way (036 [DockerDeployingDeploymentRuntime]) or failed ([DockerFailedDeploymentRuntime]): its job
 * runs while the deployment deploys, and fails with the deployment's error.
 */
class DockerDeferredRuntime<T : DockerRuntimeBase>(project: Project, uniqueId: UUID, server: RemoteServer<*>, val deferred: T)
  : DockerTreeRuntime(project, uniqueId, server, deferred) {

  val jobState: Flow<DockerJobStatusDto>
    get() = flow {
      while (true) {
        emit(currentJobState())
        delay(250)
      }
    }.distinctUntilChanged()

  private fun currentJobState(): DockerJobStatusDto {
    // A failed runtime reports its own error message and never looks at the deployment.
    if (deferred is DockerFailedDeploymentRuntime) return DockerJobStatusDto.Failed(deferred.errorMessage)
    val deployment = deployment()
    return when {
      // If no deployment is found yet, the job counts as running. Any status other than deploying
      // or deployed, such as not deployed, is a failure carrying the deployment's status text, or
      // the status's own text when there is none.
      deployment == null || deployment.status == DeploymentStatus.DEPLOYING -> DockerJobStatusDto.Running
      deployment.status == DeploymentStatus.DEPLOYED -> DockerJobStatusDto.Done
      else -> DockerJobStatusDto.Failed(deployment.statusText ?: deployment.status.presentableText)
    }
  }

  override fun toDto(): DockerRuntimeDto = DockerDeferredRuntimeDto(uniqueId.toString(), deployment()?.name ?: deferred.applicationName)
}
