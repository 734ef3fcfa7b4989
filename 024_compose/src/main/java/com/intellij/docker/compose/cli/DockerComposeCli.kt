/*
 * Runs a docker-compose executable with --version and extracts the version text from its standard
 * output. getVersion builds the command line, runCommand starts it through a
 * CapturingProcessHandler and waits for it, and extractDockerComposeVersion parses stdout. Each
 * failure reaches the caller as IOException: a process that cannot start, a run that checkSuccess
 * rejects, or output the pattern does not match.
 */
package com.intellij.docker.compose.cli

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.execution.process.ProcessOutput
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import java.io.IOException
import java.util.regex.Pattern

object DockerComposeCli {

  private val log = Logger.getInstance(DockerComposeCli::class.java)

  private const val versionCommand = "--version"
  /**
   * The greedy version group runs up to the last ", build ", so "docker-compose version 1.25.0,
   * build abc" yields "1.25.0".
   */
  private val pattern = Pattern.compile("docker-compose version (?<version>.+), build (?<build>.+)")

  @Throws(IOException::class)
  fun getVersion(dockerComposeExePath: String, indicator: ProgressIndicator? = null): String {
    val cmd = GeneralCommandLine().withExePath(dockerComposeExePath).withParameters(versionCommand)
    val processOutput = runCommand(indicator, cmd)
    if (processOutput.checkSuccess(log)) {
      return extractDockerComposeVersion(processOutput.stdout)
    } else {
      throw IOException("Running docker-compose version command failed")
    }
  }

  @Throws(IOException::class)
  fun extractDockerComposeVersion(stdout: String): String {
    val matcher = pattern.matcher(stdout)
    // find() rather than matches(), so extra lines before or after the version line are ignored.
    if (matcher.find()) {
      return matcher.group("version")
    }
    throw IOException("Could not find version in docker-compose output")
  }

  @Throws(IOException::class)
  private fun runCommand(indicator: ProgressIndicator?, cmd: GeneralCommandLine): ProcessOutput {
    val processHandler = try {
      CapturingProcessHandler(cmd)
    } catch (e: ExecutionException) {
      throw IOException(e)
    }
    // With an indicator the run goes through runProcessWithProgressIndicator so it follows that
    // indicator; otherwise runProcess blocks until the process ends.
    return if (indicator != null) processHandler.runProcessWithProgressIndicator(indicator)
    else processHandler.runProcess()
  }
}
