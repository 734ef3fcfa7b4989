package com.intellij.docker.compose;

import com.intellij.util.messages.Topic;

/**
 * Told when compose files were brought in step with the Services view.
 */
@FunctionalInterface
public interface ComposeFilesSynchronizedWithServiceView {
  Topic<ComposeFilesSynchronizedWithServiceView> TOPIC =
    Topic.create("Compose files synchronized with the service view", ComposeFilesSynchronizedWithServiceView.class);

  void composeFilesSynchronized();
}
