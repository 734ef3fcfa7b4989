package com.intellij.docker.agent.remote

import com.github.dockerjava.api.async.ResultCallback
import com.github.dockerjava.api.model.Frame
import com.github.dockerjava.api.model.StreamType
import com.intellij.docker.agent.DockerAgent
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue

/**
 * Runs [cmd] in the container as `docker exec -i` does: its input is what is written to `stdin` (closed when it ends),
 * its output and error come as they are written, the exit code once it ends.
 */
fun DockerAgent.exec(containerId: String, cmd: Array<String>): DockerExecResult {
  val client = dockerClient
  val execId = client.execCreateCmd(containerId)
    .withCmd(*cmd)
    .withAttachStdin(true)
    .withAttachStdout(true)
    .withAttachStderr(true)
    .exec().id
  val stdin = PipedOutputStream()
  val stdinSource = PipedInputStream(stdin)
  val stdout = ExecOutput()
  val stderr = ExecOutput()
  val exitCode = CompletableFuture<Int>()
  client.execStartCmd(execId).withStdIn(stdinSource).exec(object : ResultCallback.Adapter<Frame>() {
    override fun onNext(frame: Frame) {
      (if (frame.streamType == StreamType.STDERR) stderr else stdout).add(frame.payload)
    }

    override fun onError(throwable: Throwable) {
      end()
      exitCode.completeExceptionally(throwable)
    }

    override fun onComplete() {
      end()
      exitCode.complete(runCatching { client.inspectExecCmd(execId).exec().exitCodeLong?.toInt() }.getOrNull() ?: -1)
    }

    private fun end() {
      stdout.add(ByteArray(0))
      stderr.add(ByteArray(0))
      runCatching { stdin.close() }
    }
  })
  return DockerExecResult(stdin, stdout, stderr, exitCode)
}

/**
 * The output of an exec as it comes, kept however long nobody reads it; an empty chunk ends it.
 */
private class ExecOutput : InputStream() {
  private val chunks = LinkedBlockingQueue<ByteArray>()
  private var current = ByteArray(0)
  private var position = 0
  private var ended = false

  fun add(bytes: ByteArray) {
    chunks.put(bytes)
  }

  override fun read(): Int {
    val one = ByteArray(1)
    return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    while (position == current.size) {
      if (ended) return -1
      current = chunks.take()
      position = 0
      if (current.isEmpty()) ended = true
    }
    val count = minOf(len, current.size - position)
    System.arraycopy(current, position, b, off, count)
    position += count
    return count
  }
}
