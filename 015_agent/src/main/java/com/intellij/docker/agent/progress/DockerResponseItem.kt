package com.intellij.docker.agent.progress

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * One JSON message of the engine's pull, push and build streams.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class DockerResponseItem {
  var id: String? = null
  var status: String? = null
  var stream: String? = null
  var from: String? = null
  var time: Long = 0L

  @JsonProperty("progressDetail")
  var progress: ProgressDetail.Impl? = null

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
    class Impl @JsonCreator constructor(@JsonProperty("start") override val start: Long,
                                        @JsonProperty("total") override val total: Long,
                                        @JsonProperty("current") override val current: Long) : ProgressDetail
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class ErrorDetail {
    var code: Int? = null
    var message: String? = null
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class AuxDetail {
    @JsonProperty("Tag")
    var tag: String? = null

    @JsonProperty("Digest")
    var digest: String? = null
  }
}
