package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.DockerDeploymentConfig
import com.intellij.docker.agent.ServicesRegistrar
import com.intellij.docker.agent.cli.model.DockerCliImageBuilder
import com.intellij.docker.agent.cli.model.asDockerBuildCommandlineArgs
import com.intellij.docker.agent.util.MD5
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Builds devcontainer images in which the container user's UID/GID is updated to match the host user's UID/GID.
 */
internal class DevcontainerUIDUpdater(
  private val agent: DockerAgent,
) {
  data class UIDImageData(val image: DockerAgentImage, val imageName: String)

  suspend fun buildUidImage(baseImage: DockerAgentImage, config: DevcontainerBuildConfig, workingDir: Path): UIDImageData? {
    /**
     * User data is checked before the temp Dockerfile is written, so no file is created when no
     * UID update applies.
     */
    val userData = getUserData(config.devcontainerJsonModel, baseImage.user, workingDir) ?: return null
    val dockerFile = createTempDockerFile() ?: return null
    val baseImageName = getBaseImageName(baseImage)
    val uidImageName = getUidImageName("$baseImageName|${userData.remoteUser}|${userData.imageUser}|${userData.uid}|${userData.gid}")
    val uidImage = getExisting(uidImageName)?.also { dockerFile.delete() } ?: createUIDImage(uidImageName, dockerFile, getBuildArgs(baseImageName, userData))
    return uidImage?.let { UIDImageData(it, uidImageName) }
  }

  private fun getBaseImageName(baseImage: DockerAgentImage): String {
    // Uses the first tag, then the first digest, and only then the raw image ID.
    val repoTags = baseImage.image.repoTags ?: baseImage.image.repoDigests ?: emptyArray()
    return if (repoTags.isNotEmpty()) repoTags[0] else baseImage.imageId
  }

  private suspend fun getExisting(uidImageName: String) = agent.findImageByIdOrTag(uidImageName).getOrNull()

  private fun getUidImageName(key: String): String {
    // The tag depends only on the given key (base image name and user data), so the same key always
    // maps to the same tag and a prior build is found by getExisting.
    return "jb-${MD5.getHash(key)}-uid"
  }

  private suspend fun getUserData(model: DevcontainerJsonModel, baseImageUser: String?, workingDir: Path): UserData? {
    //No UID update when neither remoteUser nor containerUser is set, or when updateRemoteUserUID is explicitly disabled.
    if ((model.remoteUser == null && model.containerUser == null) || model.updateRemoteUserUID == false) return null
    val service = ServicesRegistrar.get(ServicesRegistrar.USER_ID_SERVICE) ?: return null
    val id = service.getUserID(workingDir) ?: return null
    // A base image without a user is treated as running as root.
    val imageUser = baseImageUser ?: "root"
    val remoteUser = model.remoteUser ?: imageUser
    // A root remote user gets no UID image; null tells the caller to keep the base image.
    return if (remoteUser != "root") UserData(remoteUser, imageUser, id.uid, id.gid) else null
  }

  /**
   * @property remoteUser the desired remote user name; the "remoteUser" value from the devcontainer model, or the image user if it is not set.
   * @property imageUser image user
   * @property uid new user UID from host running devcontainers
   * @property gid new user GID from host running devcontainers
   */
  private data class UserData(val remoteUser: String, val imageUser: String, val uid: Int, val gid: Int)

  // Copies the bundled UID update Dockerfile into a temporary file
  private fun createTempDockerFile(): File? {
    val stream = DevcontainerUIDUpdater::class.java.getResourceAsStream("/resources/updateUID.Dockerfile") ?: return null
    val text = stream.bufferedReader().use { it.readText() }
    val target = Files.createTempFile(".", ".updateUID.Dockerfile")
    Files.write(target, text.toByteArray())
    return target.toFile()
  }

  private suspend fun createUIDImage(imageName: String, dockerFile: File, buildArgs: List<String>): DockerAgentImage? {
    return try {
      val config = DockerDeploymentConfig.FromFile(dockerFile, tags = arrayOf(imageName))
      val cli = agent.cliFacade.docker()
      val args = mutableListOf("build", "--progress", "plain").also {
        it.addAll(config.asDockerBuildCommandlineArgs())
        it.addAll(buildArgs)
      }
      // The build context is the temp directory that holds the copied Dockerfile.
      val imageBuilder = DockerCliImageBuilder.Default(cli, args, emptyMap(), contextFolder = dockerFile.parentFile.path)
      val result = imageBuilder.build()
      agent.findImageByIdOrTag(result.imageTag!!).getOrNull()
    }
    finally {
      // Runs whether the build succeeds or throws, including when imageTag is null and the
      // assertion fails.
      dockerFile.delete()
    }
  }

  private fun getBuildArgs(baseImageName: String, userData: UserData): List<String> {
    // buildMap keeps insertion order, so the build args follow the order listed.
    return buildMap {
      put("BASE_IMAGE", baseImageName)
      put("REMOTE_USER", userData.remoteUser)
      put("NEW_UID", userData.uid.toString())
      put("NEW_GID", userData.gid.toString())
      put("IMAGE_USER", userData.imageUser)
    }.asBuildArgs()
  }

  private fun Map<String, String>.asBuildArgs() : List<String> {
    val result = mutableListOf<String>()
    for (key in keys) {
      result.add("--build-arg")
      // Each entry becomes two arguments, for example "--build-arg" and "NEW_UID=1000".
      result.add(key + "=" + this[key])
    }
    return result
  }
}
