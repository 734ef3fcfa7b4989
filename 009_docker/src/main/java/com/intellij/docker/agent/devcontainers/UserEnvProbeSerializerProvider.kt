/*
 * Creates the UserEnvProbe serializer from its values() array through createSimpleEnumSerializer,
 * which kotlinx.serialization marks internal and the file-level suppression makes callable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

private object UserEnvProbeSerializerProvider : () -> KSerializer<DevcontainerJsonModel.UserEnvProbe> {
  override fun invoke(): KSerializer<DevcontainerJsonModel.UserEnvProbe> =
    createSimpleEnumSerializer("com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.UserEnvProbe",
                               DevcontainerJsonModel.UserEnvProbe.values())
}
