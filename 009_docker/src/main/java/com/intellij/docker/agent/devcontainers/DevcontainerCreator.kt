/*
 * Turns a parsed devcontainer.json model into a running container. createDevcontainer deploys a
 * config from toDeploymentConfig, looks the container up after a fixed pause, then runs any
 * onCreateCommand entries in it. toDeploymentConfig moves --mount pairs out of runArgs, merges
 * them with the other mounts, and picks a backend port that avoids every container port already
 * published. computeWorkspaceMount and resolveContextDir derive a workspace mount and a build
 * context directory from the model.
 */
package com.intellij.docker.agent.devcontainers

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Capability
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.CreateContainerCmdConfig
import com.intellij.docker.agent.DockerAgentDeploymentConfig
import com.intellij.docker.agent.DockerAgentPathMapper
import com.intellij.docker.agent.DockerAgentSourceType
import com.intellij.docker.agent.cli.model.DockerRunCliParser
import com.intellij.docker.agent.remote.exec
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerLabel
import com.intellij.docker.agent.settings.DockerLabelImpl
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.settings.DockerMount.Companion.toClientMount
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.util.toSystemIndependentName
import com.intellij.remoteServer.agent.util.CloudAgentLoggingHandler
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.supervisorScope
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object DevcontainerCreator {
  val logger: Logger = LoggerFactory.getLogger(DevcontainerCreator::class.java)

  /**
   * Same string as the label key that getLabels writes with the backend's container port.
   */
  const val IDEA_PORT_LABEL: String = "IDEA_BACKEND_PORT"

  const val DEVCONTAINER_FILE_NAME: String = "devcontainer.json"

  const val DEFAULT_DEVCONTAINER_WORK_DIR: String = ".devcontainer"

}

suspend fun DockerAgent.createDevcontainer(
  devcontainerDir: File,
  contextDir: File,
  model: DevcontainerJsonModel,
  sourcesMount: DockerMount?,
  loggingHandler: CloudAgentLoggingHandler,
): DockerAgentContainer {
  // The path mapper returns every path unchanged, so model paths reach the deployment as written.
  val deployer = createDeployment(toDeploymentConfig(model, devcontainerDir, contextDir, sourcesMount), loggingHandler, object : DockerAgentPathMapper {
    override fun expandPath(path: String) = path

    override fun collapsePath(path: String) = path
  })
  deployer.deploy()
  // A deployment that yields no container id fails here with IllegalStateException.
  val containerId = deployer.containerId
                    ?: error("Cannot create devcontainer")
  // Wait before looking up the created container
  delay(2000)
  // A lookup that returns null ends in the error below, and a result of another type fails the
  // cast.
  val container = this.findContainer(containerId) as DockerAgentContainer?
                  ?: error("Cannot find devcontainer with id: $containerId")

  model.onCreateCommand?.let { onCreateCommand ->
    supervisorScope {
      for (command in onCreateCommand.commands) {
        async {
          val exitCode = if (command.useShell) {
            // Shell commands are joined with spaces into one sh -c string, so ["npm", "install"]
            // runs as sh -c "npm install".
            this@createDevcontainer.exec(container.containerId, arrayOf("sh", "-c", command.command.joinToString(separator = " "))).exitCode.await()
          }
          else {
            this@createDevcontainer.exec(container.containerId, command.command.toTypedArray()).exitCode.await()
          }

          // A non-zero exit code is only logged, not raised.
          DevcontainerCreator.logger.info("Launch container init command: ${command.command.joinToString(separator = " ")}, " +
                                          "name: ${command.name ?: "unknown"}, shell: ${command.useShell}, exit code: $exitCode")
        }
      }
    }
  }
  return container
}

private fun toDeploymentConfig(
  model: DevcontainerJsonModel,
  devcontainerDir: File,
  contextDir: File,
  sourcesMount: DockerMount?,
): DockerAgentDeploymentConfig {
  // The top-level dockerFile takes precedence over build.dockerfile.
  val dockerFileName: String? = model.dockerFile ?: model.build?.dockerfile
  val dockerFileRelativePath = dockerFileName?.removePrefix("\\")?.removePrefix("/")
  // A leading slash or backslash is stripped so the path is resolved relative to devcontainerDir.
  // If no such file exists, this stays null.
  val dockerfile = dockerFileRelativePath?.let { devcontainerDir.resolve(it).normalize() }?.takeIf { it.isFile }

  val (runArgs, rawMounts) = runArgsWithExtractedMounts(model)
  // Mount order is the model's mounts, then the --mount values taken out of runArgs, then the
  // sources mount when one is given.
  val dockerMounts =
    buildList {
      model.mounts?.let { addAll(it) }
      addAll(rawMounts.map { DockerMount.fromString(it) })
      if (sourcesMount != null) add(sourcesMount)
    }
  // appPort entries that fail to parse are dropped; a bare port number is published on the same port of the host.
  val appPorts = model.appPort?.mapNotNull { runCatching { DockerPortBindingImpl.fromString(it.toIntOrNull()?.let { port -> "$port:$port" } ?: it) }.getOrNull() }.orEmpty()

  val runOptions = CreateContainerCmdConfig()
  // The remaining runArgs are parsed here only to learn which container ports they publish.
  DockerRunCliParser().parse(runOptions, runArgs)
  val portsFromRunOptions = runOptions.hostConfig?.portBindings?.bindings?.keys?.map { it.port }.orEmpty()

  // For example, appPort ["12345"] becomes the binding 12345:12345. That takes container port
  // 12345, so the backend gets 12346.
  val backendPort = findAvailableBackendPort(appPorts.map { it.containerPort }.toSet() + portsFromRunOptions)

  return object : DockerAgentDeploymentConfig.Adapter() {
    override fun getFile(): File? {
      return dockerfile
    }

    override fun getCustomContextFolder(): File {
      return contextDir
    }

    override fun isBuildImageOnly(): Boolean {
      return false
    }

    override fun getBuildArgs(): Array<DockerEnvVar>? {
      // Returns null when the model has no build args. Otherwise each map entry becomes one build
      // variable.
      return model.build?.args?.map { DockerEnvVarImpl(it.key, it.value) }?.toTypedArray()
    }

    override fun getCustomBuildOptions(): Array<String> {
      return buildList {
        // A build.target becomes the two options --target and its value.
        model.build?.target?.let { addAll(listOf("--target", it)) }
      }.toTypedArray()
    }

    override fun getCommand(): Array<String>? {
      // Keep the container running with a sleep loop unless `overrideCommand` is false
      return if (model.overrideCommand == false) null else arrayOf("/bin/sh", "-c", "while sleep 1000; do :; done")
    }

    override fun getLabels(): Array<DockerLabel> {
      // The backend port label is appended to the labels the base adapter returns, or to an empty
      // array if it returns null.
      val res = super.getLabels() ?: emptyArray<DockerLabel>()
      val backendPortLabel = DockerLabelImpl().also {
        it.key = "IDEA_BACKEND_PORT"
        it.value = backendPort.containerPort.toString()
      }
      return res + backendPortLabel
    }

    override fun getCustomRunOptions(): Array<String> {
      // These are the runArgs with every --mount pair removed; those mounts are applied in
      // getContainerCmdConfig instead.
      return runArgs
    }

    override fun getUser(): String? {
      return model.containerUser
    }

    override fun getEnvVars(): Array<DockerEnvVar>? {
      return model.containerEnv?.map { DockerEnvVarImpl(it.key, it.value) }?.toTypedArray()
    }

    override fun getPortBindings(): Array<DockerPortBinding> {
      // The backend binding is always published along with the appPort bindings.
      return (appPorts + backendPort).toTypedArray<DockerPortBinding>()
    }

    override fun sourceType(): String {
      // An image takes precedence over a Dockerfile name. With neither set, this throws.
      return when {
        model.image != null -> DockerAgentSourceType.IMAGE.name
        dockerFileName != null -> DockerAgentSourceType.FILE.name
        else -> error("Any build args is not specified")
      }
    }

    override fun getImageTags(): Array<String> {
      model.image?.let { return arrayOf(it) }
      return emptyArray()
    }

    override fun getContainerCmdConfig(): CreateContainerCmd {
      // These options apply only when the base command has a hostConfig. An absent init or
      // privileged flag becomes false.
      return super.getContainerCmdConfig().also { createContainerCmdConfig ->
        createContainerCmdConfig.hostConfig?.let {
          it.withInit(model.init == true)
          it.withPrivileged(model.privileged == true)
          it.withSecurityOpts(model.securityOpt.orEmpty())
          it.withMounts(dockerMounts.map { it.toClientMount() })
          // A name that matches no Capability enum constant is dropped.
          val capabilities = model.capAdd.orEmpty().mapNotNull { runCatching { Capability.valueOf(it) }.getOrNull() }.toTypedArray()
          it.withCapAdd(*capabilities)
        }
      }
    }
  }
}

/**
 * Requires workspaceMount and workspaceFolder to be set together, and appends the source directory
 * name to the mount target. For example, a target of /workspaces with source directory proj gives
 * /workspaces/proj. Without a workspaceMount, proj is bind-mounted from its absolute path to
 * defaultWorkspace/proj.
 */
fun DevcontainerJsonModel.computeWorkspaceMount(sourceDir: File, defaultWorkspace: String): DockerMount {
  if (workspaceMount != null && workspaceFolder == null)
    error("`workspaceMount` requires `workspaceFolder` be set")
  if (workspaceFolder != null && workspaceMount == null)
    error("`workspaceFolder` requires `workspaceMount` be set")

  val mount = workspaceMount
              ?.let { DockerMount.fromString(it) }
              ?.let { it.copy(target = "${it.target}/${sourceDir.name}") }
              ?: DockerMount(toSystemIndependentName(sourceDir.absolutePath), "${defaultWorkspace}/${sourceDir.name}", "bind")
  return mount
}

/**
 * Returns the devcontainer directory if `build.context` is not set.
 */
fun DevcontainerJsonModel.resolveContextDir(devcontainerDir: File): File {
  // A relative context is resolved against devcontainerDir. toRealPath follows symbolic links and
  // throws if the path does not exist.
  return (build?.context?.let { devcontainerDir.toPath().resolve(it).toRealPath().toFile() }) ?: devcontainerDir
}

/**
 * Picks the first container port from 12345 upward that is not in [ports].
 */
private fun findAvailableBackendPort(ports: Set<Int>): DockerPortBindingImpl {
  var firstFreePort = 12345
  // For example, ports {12345, 12346} make the loop stop at 12347.
  while (ports.contains(firstFreePort)) {
    firstFreePort++
  }
  return DockerPortBindingImpl().apply {
    containerPort = firstFreePort
    hostIp = "0.0.0.0"
  }
}

private fun runArgsWithExtractedMounts(model: DevcontainerJsonModel): Pair<Array<String>, Array<String>> {
  // Null runArgs gives two empty arrays.
  val runArgs = model.runArgs ?: return emptyArray<String>() to emptyArray<String>()
  val runArgsResult = ArrayList<String>()
  val mountsResult = ArrayList<String>()
  var i = 0
  while (i < runArgs.size) {
    val item = runArgs[i]
    // Only the two-token form is extracted: "--mount" consumes the next element, so a trailing
    // "--mount" throws, and "--mount=..." stays in runArgs. For example, ["--privileged",
    // "--mount", "type=bind,source=/a,target=/b"] splits into ["--privileged"] and
    // ["type=bind,source=/a,target=/b"].
    if (item == "--mount") {
      mountsResult.add(runArgs[i + 1])
      i += 2
    }
    else {
      runArgsResult.add(item)
      i++
    }
  }
  return runArgsResult.toTypedArray() to mountsResult.toTypedArray()
}
