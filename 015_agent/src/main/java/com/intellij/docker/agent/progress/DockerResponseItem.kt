/*
 * Jackson fills these fields from each stream message, ignoring unknown keys. The time value and
 * progressDetail.start go through a setter and a creator that multiply by 1000, while total and
 * current pass unchanged.
 */
package com.intellij.docker.agent.progress

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One JSON message of the engine's pull, push and build streams. The engine sends `time` and
 * `progressDetail.start` in Unix seconds; they are kept here in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DockerResponseItem {
  var id: String? = null
  var status: String? = null
  var stream: String? = null
  var from: String? = null
  var time: Long = 0L

  @JsonProperty("time")
  private fun setTimeSeconds(seconds: Long) {
    // Example: a JSON time of 5 is stored as 5000.
    time = seconds * 1000
  }

  @JsonProperty("progressDetail")
  var progress: ProgressDetail.Impl? = null

  /**
   * The engine's progress string, read from the JSON key progress; the numbers come from
   * progressDetail.
   */
  @JsonProperty("progress")
  var progressMessage: String? = null

  @JsonProperty("errorDetail")
  var error: ErrorDetail? = null

  var aux: AuxDetail? = null

  interface ProgressDetail {
    val start: Long
    val total: Long
    val current: Long

    @JsonIgnoreProperties(ignoreUnknown = true)
    class Impl(override val start: Long, override val total: Long, override val current: Long) : ProgressDetail {
      companion object {
        /**
         * Jackson builds Impl through this factory, so only start is scaled: start 3, total 100
         * and current 40 give Impl(3000, 100, 40).
         */
        @JvmStatic
        @JsonCreator
        fun fromJson(@JsonProperty("start") start: Long, @JsonProperty("total") total: Long, @JsonProperty("current") current: Long) =
          Impl(start * 1000, total, current)
      }
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class ErrorDetail {
    var code: Int? = null
    var message: String? = null
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class AuxDetail {
    /**
     * The keys Tag, Digest and ID are capitalised in the JSON, hence the explicit names.
     */
    @JsonProperty("Tag")
    var tag: String? = null

    @JsonProperty("Digest")
    var digest: String? = null

    /** The image a build made. */
    @JsonProperty("ID")
    var id: String? = null
  }
}
