/*
 * Parses an image reference into a DockerRepoTag. The clone has its namespace, each repository
 * segment and any custom tag rewritten: every character other than a word character, dot or hyphen
 * becomes an underscore. The namespace and segments are also lowercased, and a non-blank digest
 * that fails DIGEST_REGEXP is cleared.
 */
package com.intellij.docker.agent

import java.util.Locale

fun validDockerRepoTagFromString(reference: String): DockerRepoTag {
  val tag = DockerRepoTag.fromString(reference)
  return tag.toValidDockerRepoTag()
}

fun isValidRepoTag(reference: String): Boolean {
  return DockerRepoTag.fromString(reference).isValidReferenceFormat
}

/**
 * Replaces invalid characters so the repoTag is valid, and drops a malformed digest.
 */
fun DockerRepoTag.toValidDockerRepoTag(): DockerRepoTag {
  val validTag = this.clone()

  namespace?.let { namespace ->
    validTag.namespace = namespace.toValidLowerCasePiece()
  }

  val simpleRepositoryName = simpleRepositoryName
  // Segments are cleaned one at a time so the slashes survive, e.g. "My Repo/Img" becomes
  // "my_repo/img".
  validTag.repository = simpleRepositoryName
    .split("/")
    .map { it.toValidLowerCasePiece() }
    .joinToString("/")

  if (hasCustomTag()) {
    // A blank custom tag becomes null instead of being rewritten.
    validTag.tag = this.tagNotNull.takeIf { it.isNotBlank() }?.toValidTagPiece()
  }

  digest?.let { digest ->
    if (digest.isNotBlank() && !digest.matches(DIGEST_REGEXP)) {
      validTag.digest = null
    }
  }

  return validTag
}

private val DIGEST_REGEXP = Regex("[A-Za-z][A-Za-z0-9]*(?:[-_+.][A-Za-z][A-Za-z0-9]*)*[:][0-9a-f]{64,}")

private fun String.toValidTagPiece(): String =
  replace(Regex("[^\\w.-]"), "_")

private fun String.toValidLowerCasePiece(): String =
  toValidTagPiece().lowercase(Locale.ENGLISH)
