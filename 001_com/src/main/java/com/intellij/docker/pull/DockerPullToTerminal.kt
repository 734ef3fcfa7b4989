package com.intellij.docker.pull

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.agent.progress.DockerResponseItemTtyHandler
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * Draws a pull's messages in a terminal as the docker CLI does: each layer on a line of its own, updated in place.
 */
class DockerPullToTerminal(private val pipe: DockerTerminalPipe, private val onItem: (DockerResponseItem) -> Unit = {}) {
  private val handler = DockerResponseItemTtyHandler { pipe.print(it) }

  /**
   * The channel gives each message as JSON, then an empty one at its end. The result completes (never exceptionally)
   * once all is drawn; a pull that fails prints its error.
   */
  fun redirectToTerminalLater(channelPromise: CompletableFuture<BlockingQueue<ByteArray>>): CompletableFuture<Void> =
    channelPromise.thenAcceptAsync({ channel ->
      while (true) {
        val bytes = channel.take()
        if (bytes.isEmpty()) break
        val item = MAPPER.readValue(bytes, DockerResponseItem::class.java)
        handler.handleItem(item)
        onItem(item)
      }
    }, Executor { ApplicationManager.getApplication().executeOnPooledThread(it) }).exceptionally { e ->
      pipe.println("Error response from daemon: " + ((e.cause ?: e).message ?: e))
      null
    }

  companion object {
    private val MAPPER = ObjectMapper()
  }
}
