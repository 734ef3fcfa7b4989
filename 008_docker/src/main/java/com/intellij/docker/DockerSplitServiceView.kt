package com.intellij.docker

import com.intellij.openapi.util.registry.Registry

/** Whether the Services view's Docker tree is drawn by the frontend from what the backend sends (the IDE's split mode). */
fun shouldEnableSplitDockerServiceView(): Boolean = Registry.`is`("ide.split.mode", false)
