/*
 * Runs a command inside a deployed container. A popup lists the commands stored for the
 * container's image plus a "Create..." entry. A stored command runs directly; "Create..." prompts
 * for a command, stores it under the image id, and then runs it. Each run goes to
 * DockerApplicationRuntime.exec under a log named "Exec: " plus the command, with a
 * SelectLogRunnable built from the tool window content and node as the finished callback.
 */
package com.intellij.docker.action;

import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.exec.ExecCommand;
import com.intellij.docker.exec.ExecCommandManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.remoteServer.impl.runtime.ui.ServersToolWindowContent;
import com.intellij.remoteServer.impl.runtime.ui.tree.DeploymentNode;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.util.ApplicationActionBase;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecInContainerAction extends ContainerActionBase {
  public ExecInContainerAction() {
    super(
      "Exec",
      "Run a command in the selected container",
      null);
  }

  @Override
  protected void doActionPerformed(@NotNull ServersToolWindowContent content,
                                   AnActionEvent e,
                                   DeploymentNode node) {
    Project project = e.getProject();
    // No project means no command manager or dialog owner, so nothing happens.
    if (project == null) return;

    DockerApplicationRuntime runtime = (DockerApplicationRuntime)getApplicationRuntime(node);
    if (runtime == null) return;

    // Case is an inner class because createAndRunExecSession needs ExecInContainerAction.this to
    // build the SelectLogRunnable.
    Case aCase = new Case(project, runtime, content, node);
    ListPopup popup = aCase.createPopup();
    popup.showInBestPositionFor(e.getDataContext());
  }

  @Override
  protected boolean isEnabled4(DeploymentNode node) {
    Deployment deployment = (Deployment)node.getValue();
    // Exec is offered only for containers in DEPLOYED status.
    return deployment.getStatus() == DeploymentStatus.DEPLOYED;
  }

  /**
   * Keeps the project, runtime, tool window content and node from the moment the action fired, for
   * use by the popup callbacks.
   */
  private class Case {
    private final Project myProject;
    private final DockerApplicationRuntime myApplicationRuntime;
    private final ServersToolWindowContent myContent;
    private final DeploymentNode myNode;

    public Case(Project project,
                DockerApplicationRuntime applicationRuntime,
                ServersToolWindowContent content,
                DeploymentNode node) {
      myProject = project;
      myApplicationRuntime = applicationRuntime;
      myContent = content;
      myNode = node;
    }

    public ListPopup createPopup() {
      ExecCommandManager commandManager = ExecCommandManager.getInstance(myProject);
      // Commands are looked up by image id, so every container started from the same image shares
      // one list.
      List<ExecCommand> allCommands = new ArrayList<>(commandManager.getImageCommands(myApplicationRuntime.getImageId()));
      // the null entry stands for "Create..."
      allCommands.add(null);

      return JBPopupFactory.getInstance().createListPopup(new BaseListPopupStep<ExecCommand>(
        "Run command in container",
        allCommands) {

        @Override
        public Icon getIconFor(ExecCommand value) {
          return null;
        }

        @Override
        @NotNull
        public String getTextFor(ExecCommand value) {
          String text = value != null ? value.getCommand() : "Create...";
          assert text != null;
          return text;
        }

        @Override
        public PopupStep onChosen(final ExecCommand selectedValue, boolean finalChoice) {
          // Every choice, including "Create...", goes through createAndRunExecSession after the
          // popup closes; a null value selects the prompt path.
          return doFinalStep(new Runnable() {
            @Override
            public void run() {
              createAndRunExecSession(selectedValue);
            }
          });
        }
      });
    }

    private void createAndRunExecSession(@Nullable ExecCommand storedExecCommand) {
      String command;
      if (storedExecCommand == null) {
        // Cancelling the dialog returns null and aborts without storing anything. An accepted
        // command is stored before it runs, so it is listed next time even if the exec fails.
        command = Messages.showInputDialog(myProject, "Command:", "Exec", null);
        if (command == null) return;
        ExecCommandManager.getInstance(myProject).addCommand(myApplicationRuntime.getImageId(), command);
      }
      else {
        command = storedExecCommand.getCommand();
      }

      // For the command "ls -la" the log is named "Exec: ls -la"; the same name goes to both
      // SelectLogRunnable and exec.
      String logName = "Exec: " + command;
      Runnable execFinishedActions = new ApplicationActionBase.SelectLogRunnable(ExecInContainerAction.this, myContent, myNode, logName);
      myApplicationRuntime.exec(myProject, command, logName, execFinishedActions);
    }
  }
}
