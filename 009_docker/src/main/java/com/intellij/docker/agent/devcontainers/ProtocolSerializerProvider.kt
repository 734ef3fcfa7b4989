/*
 * Creates the Protocol serializer from its values() array through createSimpleEnumSerializer,
 * which kotlinx.serialization marks internal and the file-level suppression makes callable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

private object ProtocolSerializerProvider : () -> KSerializer<DevcontainerJsonModel.Protocol> {
  override fun invoke(): KSerializer<DevcontainerJsonModel.Protocol> =
    createSimpleEnumSerializer("com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.Protocol",
                               DevcontainerJsonModel.Protocol.values())
}
