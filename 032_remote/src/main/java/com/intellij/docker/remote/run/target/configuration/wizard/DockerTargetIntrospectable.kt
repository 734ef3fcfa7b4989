/*
 * Lets language-runtime introspection run shell scripts in a container made from the agent image
 * and read that image's environment variables. `promiseExecuteScript` works on a pooled thread: it
 * creates a container whose command is `sh -c <script>`, starts and attaches it, captures its
 * output and completes the returned future. Environment variables come from the image inspect
 * JSON. That JSON is parsed once, lazily, by a regex that extracts the `Env` array and Jackson,
 * which decodes the extracted strings.
 */
package com.intellij.docker.remote.run.target.configuration.wizard

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.remote.run.runtime.DockerExecProcess
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.target.LanguageRuntimeType.Introspectable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture

class DockerTargetIntrospectable(private val docker: RemoteDockerRuntime, private val agentImage: DockerAgentApplication) :
  Introspectable() {

  /**
   * Inspected once, on first lookup. A missing inspect JSON or a missing "Env" array gives an
   * empty map. Each element of the array is one NAME=value; the value runs from the first "=" on.
   */
  private val envVarsMap: Map<String, String> by lazy {
    val json: String? = agentImage.computeInspectJson()
    val matcher = json?.let { ENV_JSON_PATTERN.find(it) }?.groups as? MatchNamedGroupCollection
    (matcher?.get("envs")?.value?.let { ObjectMapper().readValue("[$it]", Array<String>::class.java) } ?: emptyArray()).mapNotNull {
      val keyValue = it.split("=", limit = 2)
      // Entries with no "=" are dropped; if a name repeats, `toMap` keeps the last value.
      keyValue.takeIf { it.size == 2 }?.let { it[0] to it[1] }
    }.toMap()
  }

  override fun promiseExecuteScript(script: String): CompletableFuture<String?> {
    // Returned at once; the caller waits on the future, which is completed from the pooled thread.
    val result = CompletableFuture<String?>()
    ApplicationManager.getApplication().executeOnPooledThread {
      val deployConfig = object : DockerAgentDeploymentConfig.Adapter() {
        override fun sourceType(): String {
          return DockerAgentSourceType.IMAGE.name
        }

        override fun getImageName(): String? {
          return agentImage.imageId
        }

        // The script is the container's command; the container runs it once started and attached.
        override fun getCommand(): Array<String> = arrayOf("sh", "-c", script)

        override fun isCreateContainerOnly(): Boolean = true
      }
      try {
        val container = RemoteDockerApplicationRuntime.create(docker, deployConfig)
        container.startAndAttach()
        val process = DockerExecProcess.Factory.newProcess(container, true)
        val capturer = CapturingProcessHandler(process, StandardCharsets.UTF_8, script)
        // Blocks until the script ends, which is why this runs off the caller's thread.
        val output: ProcessOutput = capturer.runProcess()
        if (LOG.isDebugEnabled) {
          LOG.debug("script: $script, stdout: ${output.stdout}, stderr: ${output.stderr}")
        }
        // A script that prints nothing to stdout yields its stderr instead, e.g. empty stdout and
        // stderr "sh: foo: not found" gives that message, so a failing command still completes
        // normally.
        result.complete(output.stdout.takeIf { it.isNotBlank() } ?: output.stderr)
      }
      catch (e: Exception) {
        LOG.error("Failed to execute script: $script", e)
        // Any exception from creating, starting or running the container fails the future instead
        // of leaving it pending.
        result.completeExceptionally(e)
      }
    }
    return result
  }

  /**
   * The first lookup triggers the inspect; unknown names give null.
   */
  override fun getEnvironmentVariable(varName: String) = envVarsMap[varName]

  companion object {
    // Captures the contents of the "Env" array in the image inspect JSON
    private val ENV_JSON_PATTERN = """(?s)"Env"\s*:\s*\[(?<envs>[^\]]+)]""".toRegex()

    private val LOG = Logger.getInstance(DockerTargetIntrospectable::class.java)

    private fun String.takeFirstChars(length: Int) = substring(0, kotlin.math.min(this.length, length))
  }
}
