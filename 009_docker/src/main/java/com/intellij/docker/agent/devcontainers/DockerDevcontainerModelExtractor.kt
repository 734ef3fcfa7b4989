/*
 * Fetches just the .devcontainer folder of one branch of a git repository into a new temporary
 * directory and parses its devcontainer.json into a DevcontainerJsonModel. The single suspend
 * call, extract, runs a fixed chain of git commands through the injected Cli and reports each step
 * to the terminal pipe. It returns null at the first failed step, missing folder, missing file or
 * parse error, after printing the error. On success it returns the checked-out folder together
 * with the parsed model.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.terminal.pipe.printlnSuccess
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.nio.file.Files

class DockerDevcontainerModelExtractor(
  private val gitUrl: String,
  private val gitBranch: String,
  private val processEnvs: Map<String, String>,
  private val cli: Cli,
) {
  /**
   * hostEnvironments are used only when parsing the model, while processEnvs from the constructor
   * go to every git call.
   */
  suspend fun extract(pipe: DockerTerminalPipe.WithTty, hostEnvironments: Map<String, String>): Result? {
    pipe.printlnSystem(DockerAgentBundle.message("DockerDevcontainerModelExtractor.creating.temporary.folder"))
    val tempPath = Files.createTempDirectory("idea-devcontainers")
    val tempDir = tempPath.toFile()
    pipe.printlnSuccess("Temporary folder created: ${tempDir.path}")
    // Removal is only scheduled for JVM shutdown, so the folder in the returned Result stays
    // usable after extract returns.
    tempDir.deleteOnExit()

    pipe.printlnSystem(DockerAgentBundle.message("DockerDevcontainerModelExtractor.extract.devcontainer.model.from.repository"))
    pipe.println()

    // Fetch only the .devcontainer directory of the branch
    with(cli) {
      // The repository is initialised with its default branch named after the target branch. Any
      // step whose nullizeExitCode gives null ends extract with null, so later commands never run
      // after a failed one.
      git("-c init.defaultBranch=$gitBranch init", tempDir, processEnvs, pipe).nullizeExitCode() ?: return null
      git("remote add origin $gitUrl", tempDir, processEnvs, pipe).nullizeExitCode() ?: return null
      git("config core.sparsecheckout true", tempDir, processEnvs, pipe).nullizeExitCode() ?: return null
      // Sparse checkout must be configured before the pull so that only the .devcontainer path is
      // written to disk.
      git("sparse-checkout set .devcontainer", tempDir, processEnvs, pipe).nullizeExitCode() ?: return null
      val pullCommand = "pull --depth=1 origin $gitBranch"
      // Depth 1 fetches only the newest commit of the branch, which is enough to read the
      // configuration.
      git(pullCommand, tempDir, processEnvs, pipe).nullizeExitCode() ?: return null
    }

    pipe.println()
    // listFiles gives null if the folder cannot be listed, and an empty array if nothing matches;
    // both lead to the error below.
    val workingDirectory = tempDir.listFiles { file -> file.name == ".devcontainer" }?.firstOrNull()
                           ?: run {
                             pipe.printlnError(DockerAgentBundle.message("DockerDevcontainerModelExtractor.can.not.find.directory",
                                                                         ".devcontainer"))
                             return null
                           }

    val file = workingDirectory.listFiles { file -> file.name == "devcontainer.json" }?.firstOrNull()
               ?: run {
                 pipe.printlnError(DockerAgentBundle.message("DockerDevcontainerModelExtractor.can.not.find.file", DevcontainerCreator.DEVCONTAINER_FILE_NAME))
                 return null
               }

    // A parse failure is both shown to the user and logged with its stack trace before extract
    // returns null.
    val devcontainerJson: DevcontainerJsonModel = runCatching {
      DevcontainerJsonModel.fromString(file.readText(), hostEnvironments, null)
    }.onFailure {
      pipe.printlnError(DockerAgentBundle.message("DockerDevcontainerModelExtractor.can.not.parse.file", DevcontainerCreator.DEVCONTAINER_FILE_NAME))
      logger.error(it.message, it)
    }.getOrElse { return null }

    val extracted = Result(workingDirectory, devcontainerJson)
    pipe.printlnSuccess(DockerAgentBundle.message("DockerDevcontainerModelExtractor.model.successfully.extracted"))

    return extracted
  }

  /**
   * workingDir is the .devcontainer folder itself, not the temporary root that contains it.
   */
  data class Result(val workingDir: File, val model: DevcontainerJsonModel)

  companion object {
    private val logger: Logger = LoggerFactory.getLogger(DockerDevcontainerModelExtractor::class.java)
  }
}
