/*
 * Runs a registry operation through a server task executor while an IDE background task shows its
 * progress, then reports the outcome as a notification and through a future. perform queues a
 * progress task that blocks on a semaphore, and the agent callback fills that task's indicator
 * through a shared reference. Success or failure releases the semaphore, which ends the progress
 * task. Subclasses supply doPerform, and the progress task stays open until it reports success or
 * failure through the callback.
 */
package com.intellij.docker.registry;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.MessageType;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.concurrency.Semaphore;

import java.util.concurrent.CompletableFuture;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public abstract class RegistryRuntimeTask {
  /**
   * The returned future completes when the task has succeeded, and exceptionally when it failed.
   */
  public CompletableFuture<Void> perform(ServerTaskExecutor taskExecutor,
                                         AgentTaskExecutor agentTaskExecutor,
                                         String title,
                                         String defaultSuccessMessage) {
    CompletableFuture<Void> done = new CompletableFuture<>();
    CloudNotifier notifier = new CloudNotifier(DockerCloudType.getInstance().getPresentableName());

    AtomicReference<ProgressIndicator> indicatorRef = new AtomicReference<>(null);
    Semaphore semaphore = new Semaphore();
    // Taking the permit before queueing makes the background task's waitFor block until success or
    // failure calls up.
    semaphore.down();
    new Task.Backgroundable(null, title, false, PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicatorRef.set(indicator);
        indicator.setIndeterminate(true);
        semaphore.waitFor();
      }
    }.queue();

    taskExecutor.submit(() -> {
      try {
        agentTaskExecutor.execute(() -> {
          doPerform(new DockerAgentProgressCallback() {
            @Override
            public void step(String status, int current, int total) {
              ProgressIndicator indicator = indicatorRef.get();
              // The indicator is null until the background task's run has started, so steps
              // reported before then are dropped.
              if (indicator == null) return;
              indicator.setText(status);
              // A total of zero means the size is unknown; otherwise current 3 of total 12 gives a
              // fraction of 0.25.
              boolean indeterminate = total == 0;
              indicator.setIndeterminate(indeterminate);
              if (!indeterminate) {
                indicator.setFraction((double)current / total);
              }
            }

            @Override
            public void succeeded(String message) {
              try {
                RegistryRuntimeTask.this.succeeded();
              }
              finally {
                // The permit is released even if the subclass hook throws, though the notification
                // and completion below are then skipped.
                semaphore.up();
              }
              notifier.showMessage(message == null ? defaultSuccessMessage : message, MessageType.INFO);
              done.complete(null);
            }

            @Override
            public void failed(String message) {
              semaphore.up();
              notifier.showMessage(message, MessageType.ERROR);
              done.completeExceptionally(new ServerRuntimeException(message));
            }
          });
          return null;
        });
      }
      catch (ServerRuntimeException e) {
        // The catch covers only a ServerRuntimeException thrown by execute itself.
        semaphore.up();
        notifier.showMessage(e.getMessage(), MessageType.ERROR);
        done.completeExceptionally(e);
      }
    });
    // The future is returned at once, before the submitted work has run.
    return done;
  }

  protected void succeeded() {
  }

  protected abstract void doPerform(DockerAgentProgressCallback callback);
}
