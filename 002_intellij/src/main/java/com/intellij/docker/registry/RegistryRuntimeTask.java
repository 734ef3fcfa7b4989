/*
 * Runs a registry operation on the server task executor through the agent executor while a
 * background progress task stays visible in the IDE. A semaphore that starts lowered keeps that
 * progress task waiting until the operation reports success or failure, or the executor throws a
 * ServerRuntimeException. Step callbacks drive the progress indicator, and the outcome is shown as
 * an info or error notification.
 */
package com.intellij.docker.registry;

import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Computable;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CloudNotifier;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.concurrency.Semaphore;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

public abstract class RegistryRuntimeTask {
  public void perform(final ServerTaskExecutor taskExecutor,
                      final AgentTaskExecutor agentTaskExecutor,
                      String title,
                      final String defaultSuccessMessage) {
    final CloudNotifier notifier = new CloudNotifier(DockerCloudType.getInstance().getPresentableName());

    // Stays null until the background task starts, so any step reported before then is dropped.
    final AtomicReference<ProgressIndicator> indicatorRef = new AtomicReference<ProgressIndicator>(null);

    final Semaphore semaphore = new Semaphore();
    // Lowered before the progress task is queued so that its waitFor blocks. Only the two
    // callbacks and the exception handler raise it again.
    semaphore.down();

    new Task.Backgroundable(null, title, false, PerformInBackgroundOption.DEAF) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        indicatorRef.set(indicator);
        indicator.setIndeterminate(true);
        // Holds the background thread so the progress bar stays open for the whole operation.
        semaphore.waitFor();
      }
    }.queue();

    taskExecutor.submit(new Runnable() {
      @Override
      public void run() {
        try {
          agentTaskExecutor.execute(new Computable<Object>() {
            @Override
            public Object compute() {
              //noinspection SSBasedInspection
              doPerform(new DockerAgentProgressCallback() {
                @Override
                public void step(String stepText, int currentStep, int totalSteps) {
                  ProgressIndicator indicator = indicatorRef.get();
                  if (indicator == null) {
                    return;
                  }
                  indicator.setText(stepText);
                  // A total of zero means the step count is unknown, and it also keeps the
                  // fraction from dividing by zero. For example, step 3 of 4 gives 0.75.
                  boolean indeterminate = totalSteps == 0;
                  indicator.setIndeterminate(indeterminate);
                  if (!indeterminate) {
                    indicator.setFraction(((double)currentStep) / totalSteps);
                  }
                }

                @Override
                public void succeeded(String message) {
                  try {
                    RegistryRuntimeTask.this.succeeded();
                  }
                  finally {
                    semaphore.up();
                  }
                  notifier.showMessage(message == null ? defaultSuccessMessage : message, MessageType.INFO);
                }

                @Override
                public void failed(String message) {
                  semaphore.up();
                  notifier.showMessage(message, MessageType.ERROR);
                }
              });
              return null;
            }
          });
        }
        catch (ServerRuntimeException e) {
          // Failures thrown by the agent executor end the progress task just like a failed
          // callback.
          semaphore.up();
          notifier.showMessage(e.getMessage(), MessageType.ERROR);
        }
      }
    });
  }

  protected void succeeded() {
  }

  /**
   * If the implementation reports neither succeeded nor failed and throws nothing, the progress
   * task keeps waiting.
   */
  protected abstract void doPerform(DockerAgentProgressCallback progressCallback);
}
