// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remoteServer.impl.runtime.log;

import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The logs of one deployment: the main (deploy) log and the additional logs and terminals opened for it. */
public class DeploymentLogManagerImpl implements DeploymentLogManager {
  private final Project myProject;
  private final boolean myMainHandlerVisible;
  private final LoggingHandlerImpl myMainLoggingHandler = new LoggingHandlerImpl("Deploy Log");
  private final List<LoggingHandlerBase> myAdditionalLoggingHandlers = new CopyOnWriteArrayList<>();

  public DeploymentLogManagerImpl(Project project, boolean mainHandlerVisible) {
    myProject = project;
    myMainHandlerVisible = mainHandlerVisible;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  public LoggingHandlerImpl getMainLoggingHandler() {
    return myMainLoggingHandler;
  }

  public boolean isMainHandlerVisible() {
    return myMainHandlerVisible;
  }

  public List<LoggingHandlerBase> getAdditionalLoggingHandlers() {
    return List.copyOf(myAdditionalLoggingHandlers);
  }

  public LoggingHandlerImpl addAdditionalLog(String presentableName) {
    LoggingHandlerImpl handler = new LoggingHandlerImpl(presentableName);
    myAdditionalLoggingHandlers.add(handler);
    return handler;
  }

  public TerminalHandlerBase addTerminal(String presentableName, OutputStream input, InputStream... outputs) {
    TerminalHandlerBase handler = new TerminalHandlerBase(presentableName, input, outputs);
    myAdditionalLoggingHandlers.add(handler);
    return handler;
  }

  @Override
  public void removeAdditionalLog(String presentableName) {
    for (LoggingHandlerBase handler : myAdditionalLoggingHandlers) {
      if (presentableName.equals(handler.getPresentableName())) {
        myAdditionalLoggingHandlers.remove(handler);
        return;
      }
    }
  }
}
