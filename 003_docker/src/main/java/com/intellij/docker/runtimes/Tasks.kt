/*
 * Turns a blocking agent call into a CompletableFuture: taskExecutor runs a job that executes the
 * computable through agentTaskExecutor and completes the promise with its result.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.openapi.util.Computable
import com.intellij.remoteServer.util.ServerRuntimeException
import java.util.concurrent.CompletableFuture

fun <T> DockerRuntimeBase.makeAgentPromise(agentComputable: Computable<out T>): CompletableFuture<T> {
  val promise = CompletableFuture<T>()
  taskExecutor.submit {
    try {
      val value = agentTaskExecutor.execute(agentComputable)
      promise.complete(value)
    }
    catch (ex: ServerRuntimeException) {
      // Server errors are logged as warnings before they fail the promise.
      DockerRuntimeBase.LOG.warn(ex)
      promise.completeExceptionally(ex)
    }
    catch (ex: NotFoundException) {
      // Not-found errors fail the promise with no log entry.
      promise.completeExceptionally(ex)
    }
  }
  return promise
}
