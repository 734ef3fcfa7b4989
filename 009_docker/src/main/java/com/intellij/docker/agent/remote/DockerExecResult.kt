package com.intellij.docker.agent.remote

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture

/**
 * Represents the result of executing a command inside a Docker container.
 *
 * This data class contains streams to interact with the process (stdin, stdout, stderr)
 * and a [CompletableFuture] to capture its exit code.
 *
 * @property stdin The [OutputStream] to write input to the executed process.
 * @property stdout The [InputStream] to read standard output from the executed process.
 * @property stderr The [InputStream] to read standard error from the executed process.
 * @property exitCode A [CompletableFuture] that will complete with the exit code of the process.
 */
data class DockerExecResult(
  val stdin: OutputStream,
  val stdout: InputStream,
  val stderr: InputStream,
  val exitCode: CompletableFuture<Int>,
)
