// Stand-in of the host IDE (not the IDE itself): the answers given to the host on its command line, taken in order by the modal dialogs.
package com.intellij.host;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Answers {
  private static final Deque<String> ourAnswers = new ArrayDeque<>();
  private static boolean ourGiven;

  public static synchronized void add(String answer) {
    ourGiven = true;
    ourAnswers.add(answer);
  }

  public static synchronized void clear() {
    ourAnswers.clear();
  }

  /** The next answer, or null when none is left. */
  public static synchronized String next() {
    return ourAnswers.poll();
  }

  /** Whether an answer is left. */
  public static synchronized boolean hasNext() {
    return !ourAnswers.isEmpty();
  }

  /** True once any answer was given: dialogs then do not show on screen. */
  public static synchronized boolean given() {
    return ourGiven;
  }
}
