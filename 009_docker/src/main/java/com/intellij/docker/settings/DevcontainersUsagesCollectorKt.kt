/*
 * Defines the "devcontainers" event group at version 1, its parameterless config.exists event, and
 * the folder and file names that the collector looks for.
 */
@file:JvmName("DevcontainersUsagesCollectorKt")

package com.intellij.docker.settings

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId

/**
 * Java callers see these properties through the getter names getGROUP and getCONFIG_EXISTS, not
 * the names derived from the Kotlin properties.
 */
@get:JvmName("getGROUP")
internal val DEVCONTAINERS_GROUP = EventLogGroup("devcontainers", 1)

@get:JvmName("getCONFIG_EXISTS")
internal val DEVCONTAINER_CONFIG_EXISTS: EventId = DEVCONTAINERS_GROUP.registerEvent("config.exists")

internal const val DEVCONTAINER_JSON = "devcontainer.json"

internal const val DOT_DEVCONTAINER = ".devcontainer"
