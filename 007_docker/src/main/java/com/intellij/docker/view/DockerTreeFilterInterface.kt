package com.intellij.docker.view

/**
 * What the Docker tree hides: stopped containers, the dev containers node, untagged images.
 */
interface DockerTreeFilterInterface {
  fun areStoppedContainersHidden(): Boolean

  fun setStoppedContainersHidden(hidden: Boolean)

  fun areDevcontainersNodeHidden(): Boolean

  fun setDevcontainersNodeHidden(hidden: Boolean)

  fun areUntaggedImagesHidden(): Boolean

  fun setUntaggedImagesHidden(hidden: Boolean)
}
