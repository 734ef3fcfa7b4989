package com.intellij.docker.splitApi

import com.intellij.docker.shouldEnableSplitDockerServiceView
import com.intellij.openapi.project.Project
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.jetbrains.annotations.ApiStatus

/**
 * Keeps track of pending UI update (aka rebuild) requests that must be resolved by the UI. Each method that fires a rebuild should call [recordUiUpdateRequest]
 */
@ApiStatus.Internal
abstract class DockerUiRequestsCollectorBase {

  abstract val project: Project

  /**
   * replay = 1 gives a new collector the latest request at once. Ten more are buffered for slow
   * collectors, and beyond that the oldest are dropped, so emitters never suspend.
   */
  private val updateUiRequests: MutableSharedFlow<DockerUiUpdateRequestDto> =
    MutableSharedFlow(replay = 1, extraBufferCapacity = 10, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /**
   * Record a new rebuild request that must be resolved by the UI; ignored unless the split service view is enabled
   */
  public fun recordUiUpdateRequest(request: DockerUiUpdateRequestDto) {
    if (!shouldEnableSplitDockerServiceView()) {
      return
    }
    // With DROP_OLDEST, tryEmit always succeeds, so its result is ignored.
    updateUiRequests.tryEmit(request)
  }

  /**
   * Return a flow of the pending UI rebuild requests.
   */
  public fun getUiRequests(): Flow<DockerUiUpdateRequestDto> {
    // A read-only view, so collectors cannot emit requests themselves.
    return updateUiRequests.asSharedFlow()
  }
}
