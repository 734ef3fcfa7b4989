// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.remoteServer.runtime.log.LoggingHandler;

import javax.swing.JComponent;
import javax.swing.JTextArea;

/** A log whose console the host shows on its standard output, each line prefixed with the log's name. */
public class LoggingHandlerImpl extends LoggingHandlerBase implements LoggingHandler {
  private final JTextArea myText = new JTextArea();
  private final ConsoleView myConsole = new ConsoleView() {
    @Override
    public JComponent getComponent() {
      return myText;
    }

    @Override
    public AnAction[] createConsoleActions() {
      return AnAction.EMPTY_ARRAY;
    }
  };

  public LoggingHandlerImpl(String presentableName) {
    super(presentableName);
    myText.setEditable(false);
  }

  public ConsoleView getConsole() {
    return myConsole;
  }

  @Override
  public void print(String text) {
    myText.append(text);
    text.lines().forEach(line -> System.out.println("[" + getPresentableName() + "] " + line));
  }

  @Override
  public JComponent getComponent() {
    return myConsole.getComponent();
  }
}
