// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Runs the action under a modal progress: the calling thread waits for it. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runBlocking { action() }
