package com.intellij.docker.agent.settings

import com.github.dockerjava.api.model.BindOptions
import com.github.dockerjava.api.model.BindPropagation
import com.github.dockerjava.api.model.Mount
import com.github.dockerjava.api.model.MountType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DockerMount(
  val source: String? = null,
  val target: String,
  val type: String = "bind", // volume, bind or tmpfs
  val readonly: Boolean = false,
  @SerialName("bind-propagation")
  val bindPropagation: String? = null,
) {
  companion object {
    fun fromString(value: String): DockerMount {
      /**
       * Parses a comma-separated list of key=value options, as in the 'docker run --mount' option:
       *   src/source: source
       *   destination/dst/target: target (required)
       *   type: mount type, 'bind' if absent
       *   readonly/ro: set when the key is present with no value or with true or 1
       *   bind-propagation: bind propagation mode
       */
      val keyValuePairs: Map<String, String?> = value
        .split(",")
        .map { it.trim() }
        .map { it.split("=", limit = 2) }
        .associateBy({ keyValue: List<String> -> keyValue[0] }, { keyValue -> if (keyValue.size > 1) keyValue[1] else null })

      // A repeated key keeps its last value; in "a=b=c" the value is "b=c".
      val source: String? = keyValuePairs["source"] ?: keyValuePairs["src"]
      // "destination" wins over "dst", which wins over "target".
      val target: String = keyValuePairs["destination"] ?: keyValuePairs["dst"] ?: keyValuePairs["target"]
      ?: throw IllegalStateException("$value: mount destination is not specified")
      val type = keyValuePairs["type"] ?: "bind"
      val readonlyKey = listOf("readonly", "ro").firstOrNull { keyValuePairs.containsKey(it) }
      val readonly = readonlyKey != null && keyValuePairs[readonlyKey].let { it == null || it == "true" || it == "1" }
      val bindPropagation: String? = keyValuePairs["bind-propagation"]
      return DockerMount(source, target, type, readonly, bindPropagation)
    }

    fun DockerMount.toClientMount(): Mount =
      Mount().apply {
        withSource(this@toClientMount.source)
        withReadOnly(readonly)
        withTarget(this@toClientMount.target)

        // A type that matches no MountType name gives a null type.
        val targetType: MountType? = MountType.values().firstOrNull { it.name.equals(this@toClientMount.type, ignoreCase = true) }
        withType(targetType)

        // Propagation names are matched with underscores dropped and case ignored, so "rprivate"
        // selects R_PRIVATE; an unknown name still sets bind options, with a null propagation.
        bindPropagation?.let { bindPropagation ->
          val bindPropagationType: BindPropagation? = BindPropagation.values().firstOrNull { it.name.replace("_", "").equals(bindPropagation, ignoreCase = true) }
          withBindOptions(BindOptions().withPropagation(bindPropagationType))
        }
      }
  }
}
