// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.platform.project

import com.intellij.openapi.project.Project

/** A project as an RPC call names it; the host passes its one project along. */
class ProjectId(val project: Project)

fun ProjectId.findProjectOrNull(): Project? = project

fun Project.projectId(): ProjectId = ProjectId(this)
