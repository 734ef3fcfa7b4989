/*
 * Creates the ShutdownAction serializer from its values() array through
 * createSimpleEnumSerializer, which kotlinx.serialization marks internal and the file-level
 * suppression makes callable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.intellij.docker.agent.devcontainers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createSimpleEnumSerializer

private object ShutdownActionSerializerProvider : () -> KSerializer<DevcontainerJsonModel.ShutdownAction> {
  override fun invoke(): KSerializer<DevcontainerJsonModel.ShutdownAction> =
    createSimpleEnumSerializer("com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.ShutdownAction",
                               DevcontainerJsonModel.ShutdownAction.values())
}
