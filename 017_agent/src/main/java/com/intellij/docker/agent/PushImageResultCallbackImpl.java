/*
 * Tracks the progress of an image push. The success message is fixed when the callback is built,
 * for example "Pushed repo/app:1" for the tag "repo/app:1".
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.model.PushResponseItem;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

/**
 * A push: it succeeds with "Pushed TAG".
 */
public class PushImageResultCallbackImpl extends OngoingResultCallbackImpl<PushResponseItem> {
  public PushImageResultCallbackImpl(DockerAgentProgressCallback callback, CloudAgentLogger logger, String qualifiedTag) {
    super(callback, logger);
    setSuccessMessage("Pushed " + qualifiedTag);
  }
}
