/*
 * Models a docker-compose port mapping and converts it to and from its short string form for
 * Jackson. Single ports are stored as one-element IntRange values, and the companion helpers
 * convert between ranges and "a" or "a-b" text.
 */
package com.intellij.docker.compose.configuration.beans.common

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.ranges.IntRange

data class DockerComposePort(
  var hostAddress: String? = null,
  var hostPort: IntRange? = null,
  var containerPort: IntRange? = null
) {
  /**
   * Wraps each single port as a range of one, so 8080 becomes 8080..8080.
   */
  constructor(hostAddress: String? = null, hostPort: Int? = null, containerPort: Int? = null) : this(hostAddress, hostPort?.let { IntRange(it, it) },
                                                                                containerPort?.let { IntRange(it, it) })

  // Accepts "[hostAddress:][hostPort:]containerPort", where ports may be ranges like "8000-8010"
  @JsonCreator
  constructor(stringValue: String) : this(null, null as IntRange?, null as IntRange?) {
    val split = stringValue.split(":")
    // More than two colons is rejected, so a host address that itself contains colons cannot be
    // parsed.
    if (split.isEmpty() || split.size > 3) {
      throw IllegalArgumentException("Invalid format of the docker-compose port value: $stringValue")
    }

    containerPort = parsePortRange(split[split.size - 1])
    if (split.size > 1) {
      hostPort = parsePortRange(split[split.size - 2])
    }

    if (split.size > 2) {
      hostAddress = split[split.size - 3]
    }
  }

  @JsonValue
  fun getStringValue(): String {
    // containerPort must be set; hostAddress is written only when hostPort is also set.
    var result = toPortRangeString(containerPort!!)
    if (hostPort != null) {
      result = toPortRangeString(hostPort!!) + ":" + result
      if (hostAddress != null) {
        result = hostAddress + ":" + result
      }
    }
    return result
  }

  companion object {
    fun parsePortRange(value: String): IntRange {
      // Only the first hyphen splits the text; a non-numeric side makes toInt throw
      // NumberFormatException.
      val hyphenIndex = value.indexOf('-')
      val portRangeStart: Int
      val portRangeEnd: Int
      if (hyphenIndex == -1) {
        portRangeStart = value.toInt()
        portRangeEnd = value.toInt()
      }
      else {
        portRangeStart = value.substring(0, hyphenIndex).toInt()
        portRangeEnd = value.substring(hyphenIndex + 1).toInt()
      }
      return IntRange(portRangeStart, portRangeEnd)
    }

    fun toPortRangeString(portRange: IntRange): String =
      if (portRange.start == portRange.endInclusive) portRange.start.toString()
      else "${portRange.start}-${portRange.endInclusive}"
  }
}
