/*
 * Tracks the progress of an image pull and uses the engine's own status text as the success
 * message. Each item that indicates success sets the message from its status, and every item,
 * successful or not, is then passed on to the superclass.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.PullResponseItem;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

/**
 * A pull: its success message is the engine's own.
 */
public class PullImageResultCallbackImpl extends OngoingResultCallbackImpl<PullResponseItem> {
  public PullImageResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger) {
    super(callback, logger);
  }

  @Override
  public void onNext(PullResponseItem item) {
    if (item.isPullSuccessIndicated()) {
      setSuccessMessage(item.getStatus());
    }
    super.onNext(item);
  }
}
