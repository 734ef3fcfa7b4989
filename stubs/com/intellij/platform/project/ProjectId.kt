// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A project as an RPC call names it; the host passes its one project along. */
class ProjectId(val project: Project) {
  override fun toString(): String = "ProjectId(${project.basePath})"

  companion object {
    /** On the wire a project is its folder, found again among the open projects. */
    fun serializer(): KSerializer<ProjectId> = object : KSerializer<ProjectId> {
      override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ProjectId", PrimitiveKind.STRING)
      override fun serialize(encoder: Encoder, value: ProjectId) = encoder.encodeString(value.project.basePath!!)
      override fun deserialize(decoder: Decoder): ProjectId {
        val path = decoder.decodeString()
        return ProjectId(ProjectManager.getInstance().openProjects.first { it.basePath == path })
      }
    }
  }
}

fun ProjectId.findProjectOrNull(): Project? = project

fun Project.projectId(): ProjectId = ProjectId(this)
