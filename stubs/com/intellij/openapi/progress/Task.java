// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class Task {
  public abstract void run(@NotNull ProgressIndicator indicator);

  /**
   * Runs on a pooled thread; the indicator shows nothing.
   */
  public abstract static class Backgroundable extends Task {
    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
    }

    public void queue() {
      ApplicationManager.getApplication().executeOnPooledThread(() -> run(new ProgressIndicator() {
        @Override
        public void setText(String text) {
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
        }

        @Override
        public void setFraction(double fraction) {
        }
      }));
    }
  }
}
