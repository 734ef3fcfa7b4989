package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.json.JsonBuilder

/**
 * Allow unknown properties in JSON.
 */
private object IgnoreUnknownKeysConfig : (JsonBuilder) -> Unit {
  override fun invoke(builder: JsonBuilder) {
    // Without this, any key the model lacks makes decoding fail.
    builder.ignoreUnknownKeys = true
  }
}

/**
 * The configuration of the devcontainer.json decoder.
 */
internal fun JsonBuilder.jsonConfiguration() = IgnoreUnknownKeysConfig(this)
