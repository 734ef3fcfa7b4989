/*
 * Holds a major.minor.fix version with an optional qualifier, parses it from text, and orders
 * versions field by field. parse returns null rather than throwing when the whole string does not
 * match.
 */
package com.intellij.docker.compose.commands

import java.util.regex.Pattern

data class DockerComposeVersion(
  val major: Int,
  val minor: Int,
  val fix: Int,
  val qualifier: String? = null
) : Comparable<DockerComposeVersion> {

  override fun compareTo(other: DockerComposeVersion): Int {
    if (major != other.major) {
      return major - other.major
    }
    if (minor != other.minor) {
      return minor - other.minor
    }
    if (fix != other.fix) {
      return fix - other.fix
    }
    return compareQualifiers(qualifier, other.qualifier)
  }

  private fun compareQualifiers(qualifier: String?, otherQualifier: String?): Int {
    return when {
      // A missing qualifier sorts after any qualifier, so 1.2.3 is greater than 1.2.3-rc1; two
      // qualifiers compare as plain strings.
      qualifier == null -> if (otherQualifier == null) 0 else 1
      otherQualifier == null -> -1
      else -> qualifier.compareTo(otherQualifier)
    }
  }

  companion object {
    /**
     * The qualifier must start with a non-digit, so "1.2.3-rc1" gives fix 3 and qualifier "-rc1".
     */
    private val VERSION_PATTERN = Pattern.compile("(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<fix>\\d+)(?<qualifier>[^\\d].*)?")

    fun parse(s: String): DockerComposeVersion? {
      val matcher = VERSION_PATTERN.matcher(s)
      if (matcher.matches()) {
        return DockerComposeVersion(matcher.group("major").toInt(), matcher.group("minor").toInt(), matcher.group("fix").toInt(),
                                    matcher.group("qualifier")
                                    )
      }
      return null
    }
  }
}
