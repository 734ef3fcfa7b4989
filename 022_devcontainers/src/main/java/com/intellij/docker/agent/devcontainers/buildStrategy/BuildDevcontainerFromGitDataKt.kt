/*
 * Derive paths for Git-backed devcontainers. The project name is the last URL segment minus a .git
 * suffix, so org/repo.git gives repo. The workspace folder is null without a model path.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.devcontainers.DevcontainerPaths

import java.nio.file.Paths

internal fun computeProjectName(gitData: DevcontainerBuildStrategy.GitData) = gitData.url.removeSuffix(".git").substringAfterLast("/")

internal fun computeWorkspaceFolderFromModelPath(gitData: DevcontainerBuildStrategy.GitData): String? {
  return gitData.modelPath?.let { Paths.get(it) }?.let { DevcontainerPaths.computeSourcesMountPath(it) }?.toString()
}
