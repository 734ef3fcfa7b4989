package com.intellij.docker

import com.intellij.openapi.project.Project
import java.io.File

/**
 * The source file a configuration names: an absolute path as it is, a relative one against the
 * project's folder. Null when no such file exists.
 */
fun getSourceFile(project: Project, path: String): File? {
  val file = File(path).let { if (it.isAbsolute || project.basePath == null) it else File(project.basePath, path) }
  return if (file.isFile) file else null
}
