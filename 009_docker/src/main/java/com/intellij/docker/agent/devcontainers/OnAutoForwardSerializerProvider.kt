/*
 * Creates the OnAutoForward serializer from its values() array through createSimpleEnumSerializer,
 * which kotlinx.serialization marks internal and the file-level suppression makes callable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

private object OnAutoForwardSerializerProvider : () -> KSerializer<DevcontainerJsonModel.OnAutoForward> {
  override fun invoke(): KSerializer<DevcontainerJsonModel.OnAutoForward> =
    createSimpleEnumSerializer("com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.OnAutoForward",
                               DevcontainerJsonModel.OnAutoForward.values())
}
