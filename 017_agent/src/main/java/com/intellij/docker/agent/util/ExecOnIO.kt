package com.intellij.docker.agent.util

import com.github.dockerjava.api.command.SyncDockerCmd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a docker-java command on the IO dispatcher and gives its result.
 */
suspend fun <T> SyncDockerCmd<T>.execOnIO(): T = withContext(Dispatchers.IO) { exec() }
