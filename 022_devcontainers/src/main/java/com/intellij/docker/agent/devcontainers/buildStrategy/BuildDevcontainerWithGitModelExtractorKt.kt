/*
 * Appends ".git" to a URL unless it already ends with it.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

internal fun String.normalizeGitUrl() = if (endsWith(".git")) this else "$this.git"
