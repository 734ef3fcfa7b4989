// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class Task {
  public abstract void run(@NotNull ProgressIndicator indicator);

  /**
   * Runs on a pooled thread; the indicator's texts print as "[progress TITLE] TEXT", each new one once.
   */
  public abstract static class Backgroundable extends Task {
    private static final List<Future<?>> ourQueued = new CopyOnWriteArrayList<>();
    private final String myTitle;

    /** Waits for the tasks queued so far to end, as the host does before it shows what came of a command. */
    public static void awaitQueued() {
      for (Future<?> task : ourQueued) {
        try {
          task.get();
        }
        catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
        catch (ExecutionException ignored) {
        }
        ourQueued.remove(task);
      }
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption backgroundOption) {
      myTitle = title;
    }

    public Backgroundable(Project project, String title, boolean canBeCancelled) {
      this(project, title, canBeCancelled, null);
    }

    public void queue() {
      ourQueued.add(ApplicationManager.getApplication().executeOnPooledThread(() -> run(new ProgressIndicator() {
        private String myText;

        @Override
        public void setText(String text) {
          if (text != null && !text.equals(myText)) System.out.println("[progress " + myTitle + "] " + text);
          myText = text;
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
        }

        @Override
        public void setFraction(double fraction) {
        }
      })));
    }
  }

  /** Runs at once and ends before queue() returns, as under the IDE's modal progress dialog; nobody cancels it. */
  public abstract static class Modal extends Task {
    private final String myTitle;

    public Modal(Project project, String title, boolean canBeCancelled) {
      myTitle = title;
    }

    public void queue() {
      run(new ProgressIndicator() {
        @Override
        public void setText(String text) {
          System.out.println("[progress " + myTitle + "] " + text);
        }

        @Override
        public void setIndeterminate(boolean indeterminate) {
        }

        @Override
        public void setFraction(double fraction) {
        }
      });
    }
  }
}
