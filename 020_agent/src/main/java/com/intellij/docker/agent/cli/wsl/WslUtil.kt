package com.intellij.docker.agent.cli.wsl

object WslUtil {
  private val WSL_PREFIXES = arrayOf("\\\\wsl$", "\\\\wsl.localhost");

  private fun isWslPath(path: String) = WSL_PREFIXES.any { path.startsWith(it) }

  fun toBuildEnvPath(path: String): String {
    if (!isWslPath(path)) return path;
    val normalized = path.replace('\\', '/')
    val parts = normalized.split('/')
    // Skip the two empty leading parts, the WSL host and the distribution name
    if (parts.size > 4) {
      return parts.drop(4).joinToString(separator = "/", prefix = "/");
    }
    // A bare host or distribution root keeps its original Windows form.
    return path;
  }
}
