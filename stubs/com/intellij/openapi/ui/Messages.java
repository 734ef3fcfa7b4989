// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.ui;

import com.intellij.host.Answers;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

/** Dialogs take the next answer given to the host; with none given they show on screen. */
public class Messages {
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int OK = 0;

  public static Icon getWarningIcon() {
    return IconLoader.getIcon("/general/warningDialog.svg", Messages.class);
  }

  /**
   * Ignores icon, which the IDE shows beside the message.
   */
  public static int showYesNoDialog(Component parent, String message, String title, Icon icon) {
    System.out.println("[" + title + "] " + message);
    String answer = Answers.next();
    if (answer != null) return answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("ok") ? YES : NO;
    if (Answers.given() || GraphicsEnvironment.isHeadless()) return NO;
    return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ? YES : NO;
  }

  /**
   * Drops project, by which the IDE places the dialog over that project's window.
   */
  public static int showYesNoDialog(com.intellij.openapi.project.Project project, String message, String title, Icon icon) {
    return showYesNoDialog((Component)null, message, title, icon);
  }

  /** The next answer is the text typed; with none given (and no screen) the dialog is cancelled: null. */
  public static String showInputDialog(com.intellij.openapi.project.Project project, String message, String title, Icon icon) {
    // Ignores project and icon here as well.
    System.out.println("[" + title + "] " + message);
    String answer = Answers.next();
    if (answer != null || Answers.given() || GraphicsEnvironment.isHeadless()) return answer;
    return JOptionPane.showInputDialog(null, message, title, JOptionPane.QUESTION_MESSAGE);
  }

  public static void showErrorDialog(String message, String title) {
    show(null, message, title, JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorDialog(Component parent, String message) {
    show(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
  }

  public static void showWarningDialog(Component parent, String message, String title) {
    show(parent, message, title, JOptionPane.WARNING_MESSAGE);
  }

  private static void show(Component parent, String message, String title, int type) {
    System.out.println("[" + title + "] " + message);
    if (!Answers.given() && !GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(parent, message, title, type);
  }

  public static Icon getQuestionIcon() {
    return IconLoader.getIcon("/general/questionDialog.svg", Messages.class);
  }
}
