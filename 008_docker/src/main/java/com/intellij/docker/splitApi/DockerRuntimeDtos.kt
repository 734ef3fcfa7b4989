package com.intellij.docker.splitApi

import com.intellij.docker.DockerStatus
import com.intellij.docker.DockerTransitionStatus
import icons.DockerIcons
import kotlinx.serialization.Serializable
import java.util.function.Supplier
import javax.swing.Icon

/** A runtime of the Docker tree as the backend sends it to the frontend: its id and name, and its kind. */
@Serializable
sealed class DockerRuntimeDto {
  abstract val id: String
  abstract val name: String
}

@Serializable data class ComposeApplicationRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class ComposeServiceRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class ComposeServiceNonPhysicalRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class DockerVolumeRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class DockerApplicationRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class DockerNetworkRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class DockerImageRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class DockerDeferredRuntimeDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class DevcontainersGroupDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class ContainersGroupDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class ImagesGroupDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class NetworksGroupDto(override val id: String, override val name: String) : DockerRuntimeDto()
@Serializable data class VolumesGroupDto(override val id: String, override val name: String) : DockerRuntimeDto()

/** A status as it crosses to the frontend: its text and description, and the transition it is, if one. */
@Serializable
data class DockerStatusDto(val text: String, val description: String?, val transition: String? = null)

fun convertDockerStatusToDto(status: DockerStatus): DockerStatusDto =
  DockerStatusDto(status.text.get(), status.description?.get(), (status as? DockerTransitionStatus)?.name)

fun DockerStatusDto.convertDtoToDockerStatus(): DockerStatus {
  transition?.let { return DockerTransitionStatus.valueOf(it) }
  val dto = this
  return object : DockerStatus {
    override val icon: Icon get() = DockerIcons.Docker
    override val text: Supplier<String> = Supplier { dto.text }
    override val description: Supplier<String>? = dto.description?.let { Supplier { it } }
    override fun toString(): String = dto.toString()
  }
}

enum class DockerNodeUpdateKind { EXPAND }

/** What the backend asks the frontend's view to do. */
@Serializable
sealed class DockerUiUpdateRequestDto {
  @Serializable
  data class UpdatePresentationById(val id: String, val name: String?, val status: DockerStatusDto?, val kind: DockerNodeUpdateKind) : DockerUiUpdateRequestDto()
}

/** A server runtime added to or removed from a project's view. */
@Serializable
sealed class DockerServerRuntimeEventDto {
  @Serializable data class Added(val id: String, val name: String) : DockerServerRuntimeEventDto()
  @Serializable data class Removed(val id: String) : DockerServerRuntimeEventDto()
}

/** Where a deployment's job stands: under way, done, or failed with its message. */
@Serializable
sealed class DockerJobStatusDto {
  @Serializable data object Running : DockerJobStatusDto()
  @Serializable data object Done : DockerJobStatusDto()
  @Serializable data class Failed(val message: String) : DockerJobStatusDto()
}
