package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.settings.DockerMount
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/**
 * Model of a `devcontainer.json` file.
 */
@Serializable
data class DevcontainerJsonModel(
  val name: String? = null,

  /**
   * Shorthand for a specific dockerfile.
   */
  val dockerFile: String? = null,

  /**
   * Docker image reference.
   */
  val image: String? = null,

  val build: Build? = null,

  /**
   * Port mappings to expose.
   *
   * Since `"forwardPorts": ["48367:48367"]` is specified as a string, and `"forwardPorts": [5789]` is specified as an integer,
   * each element is read as a json string.
   * See [JsonAsStringSerializer].
   *
   * @see [portsAttributes]
   */
  val forwardPorts: List<@Serializable(with = JsonAsStringSerializer::class) String>? = null,

  /**
   * See [forwardPorts] for example values.
   */
  @Serializable(with = AppPortSerializer::class)
  val appPort: List<String>? = null,

  val remoteUser: String? = null,

  val containerUser: String? = null,

  val updateRemoteUserUI: Boolean? = null,

  val overrideCommand: Boolean? = null,

  /**
   * Use --init when creating container.
   */
  val init: Boolean? = null,

  /**
   * Use --privileged when creating container.
   */
  val privileged: Boolean? = null,

  val portsAttributes: Map<String, PortAttribute>? = null,

  val otherPortsAttributes: Map<String, PortAttribute>? = null,

  val remoteEnv: Map<String, String>? = null,

  val containerEnv: Map<String, String>? = null,

  /**
   * Default is [UserEnvProbe.loginInteractiveShell].
   */
  val userEnvProbe: UserEnvProbe = UserEnvProbe.loginInteractiveShell,

  val shutdownAction: ShutdownAction? = null,

  val capAdd: List<String>? = null,

  val securityOpt: List<String>? = null,

  /**
   * Additional arguments passed to `docker create`.
   */
  val runArgs: List<String>? = null,

  val workspaceMount: String? = null,

  /**
   * Each entry is read with [DockerMountSerializer].
   */
  val mounts: List<@Serializable(with = DockerMountSerializer::class) DockerMount>? = null,

  val workspaceFolder: String? = null,

  val hostRequirements: HostRequirements? = null,

  @Serializable(with = LifecycleScriptSerializer::class)
  val initializeCommand: LifecycleScript? = null,

  @Serializable(with = LifecycleScriptSerializer::class)
  val onCreateCommand: LifecycleScript? = null,

  @Serializable(with = LifecycleScriptSerializer::class)
  val updateContentCommand: LifecycleScript? = null,

  @Serializable(with = LifecycleScriptSerializer::class)
  val postCreateCommand: LifecycleScript? = null,

  /**
   * Runs every time the container starts, before [postAttachCommand].
   */
  @Serializable(with = LifecycleScriptSerializer::class)
  val postStartCommand: LifecycleScript? = null,

  @Serializable(with = LifecycleScriptSerializer::class)
  val postAttachCommand: LifecycleScript? = null,
) {
  @Serializable
  enum class UserEnvProbe {
    /**
     * Constant names are matched as the JSON values, so renaming one breaks decoding of existing
     * files.
     */
    none,
    interactiveShell,
    loginShell,
    loginInteractiveShell
  }

  @Serializable
  enum class ShutdownAction {
    none,
    stopContainer,
    stopCompose,
  }

  @Serializable
  enum class Protocol {
    localhost, http, https
  }

  @Serializable
  enum class OnAutoForward {
    /**
     * Matches the default of PortAttribute.onAutoForward.
     */
    notify, // Default
    openPreview,
    openBrowser,
    silent,
    ignore,
  }

  /**
   * Attributes of a port specified in [forwardPorts].
   */
  @Serializable
  data class PortAttribute(
    val label: String? = null,
    val protocol: Protocol? = null,
    val onAutoForward: OnAutoForward = OnAutoForward.notify,
    val requireLocalPort: Boolean? = null,
    val elevateIfNeeded: Boolean? = null
  )

  @Serializable
  data class LifecycleScript(val commands: List<Command>) {
    @Serializable
    data class Command(val name: String? = null, val useShell: Boolean, val command: List<String>) {
      companion object {
        // A string command is run through the shell.
        fun from(name: String?, primitive: JsonPrimitive): Command {
          // content gives a string without its quotes and a number as its text, so 5789 becomes
          // "5789".
          return Command(name = name, useShell = true, command = listOf(primitive.content))
        }

        // An array command is run without a shell, one element per argument.
        fun from(name: String?, jsonArray: JsonArray): Command {
          // Nested arrays or objects are kept as JSON text, and JsonNull, being a primitive,
          // becomes "null".
          val list = jsonArray.map {
            when (it) {
              is JsonPrimitive -> it.content
              else -> it.toString()
            }
          }
          return Command(name = name, useShell = false, command = list)
        }
      }
    }
  }

  @Serializable
  data class HostRequirements(val cpus: Int? = null, val memory: String? = null, val storage: String? = null)

  @Serializable
  data class Build(
    val dockerfile: String? = null,
    val context: String? = null,
    val target: String? = null,
    val args: Map<String, String>? = null
  )

  companion object {
    fun fromString(content: String, hostEnvironments: Map<String, String>, sourceDir: File?): DevcontainerJsonModel {
      // Lines starting with `//` are dropped before decoding.
      val normalizedContent = content.lines().filterNot { line: String -> line.trim().startsWith("//") }.joinToString(separator = "") {
        // Each kept line goes through the transform, built from sourceDir and the host
        // environment, before joining.
        normalizedContentTransform(sourceDir, hostEnvironments).invoke(it)
      }
      // Malformed JSON after normalization makes decodeFromString throw, so no partial model is
      // returned.
      return json.decodeFromString(serializer(), normalizedContent)
    }

    /**
     * Every call to fromString shares this one configured instance.
     */
    private val json = Json { jsonConfiguration() }
  }
}

/**
 * Strings pass through unchanged. Any other value becomes its JSON text: 8080 gives "8080", true
 * gives "true".
 */
internal fun JsonElement.asJsonString(): JsonElement {
  return when {
    this is JsonPrimitive && isString -> this
    else -> JsonPrimitive(this.toString())
  }
}
