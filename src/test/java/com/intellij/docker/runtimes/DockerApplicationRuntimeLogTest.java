/*
 * Starts a busybox container that prints two lines and then sleeps. It connects a
 * DockerServerRuntimeInstance's agent to the engine and finds the agent's application for that
 * container id. That application is wrapped in a DockerApplicationRuntime bound to a
 * DeploymentImpl, and showLog is called. The test then polls the deployment's log manager until
 * the handler named LOG_PIPE_NAME shows both lines. It also requires that the agent connection
 * reported no errors. The container is removed in finally, whatever the outcome.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.host.ProjectImpl;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.impl.runtime.ServerConnectionImpl;
import com.intellij.remoteServer.impl.runtime.deployment.DeploymentImpl;
import com.intellij.remoteServer.impl.runtime.log.DeploymentLogManagerImpl;
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase;
import com.intellij.remoteServer.runtime.RemoteOperationCallback;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.util.ThrowableRunnable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JTextArea;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class DockerApplicationRuntimeLogTest {
  /**
   * Unlike a bare call, this helper fails the test if docker runs longer than 60 seconds or exits
   * non-zero. The command's output is shown as the message.
   */
  private static String docker(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("docker", "-H", System.getenv("DOCKER_HOST")));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes()).trim();
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue(), output);
    return output;
  }

  @Test
  void containerLogLinesReachTheDeploymentsLogHandler(@TempDir Path dir) throws Exception {
    // With -d the CLI prints only the new container's id, which is matched against the agent's
    // applications below.
    String containerId = docker("run", "-d", "busybox:latest", "sh", "-c", "echo first-line; echo second-line; sleep 60");
    try {
      DockerCloudConfiguration server = new DockerCloudConfiguration();
      server.setApiUrl(System.getenv("DOCKER_HOST"));
      // Runs each task inline, so agent calls made through the instance finish before the next
      // line.
      ServerTaskExecutor executor = new ServerTaskExecutor() {
        @Override
        public void submit(Runnable command) {
          command.run();
        }

        @Override
        public void submit(ThrowableRunnable<?> command, RemoteOperationCallback callback) {
          throw new UnsupportedOperationException();
        }

        @Override
        public void execute(Runnable command) {
          command.run();
        }
      };
      DockerServerRuntimeInstance instance = new DockerServerRuntimeInstance(server, executor);
      List<String> errors = new ArrayList<>();
      // The logger ignores debug output. The third argument collects error messages into the list,
      // which must still be empty at the end.
      instance.getAgent().connect(server, new CloudAgentLogger() {
        @Override
        public void debugEx(Exception exception) {
        }

        @Override
        public void debug(String message) {
        }
      }, errors::add);
      // orElseThrow fails the test at once if the connected agent lists no application with the
      // container's id.
      DockerAgentApplication application = Arrays.stream(instance.getAgent().getApplications())
        .filter(app -> containerId.equals(app.getContainerId())).findFirst().orElseThrow();

      // The same name is given to the runtime and the deployment model, which ties the log to this
      // deployment.
      DockerApplicationRuntime runtime = new DockerApplicationRuntime(new DockerRuntimeContext(instance), "test-container", null);
      runtime.setApplication(application);
      DeploymentImpl deployment = new DeploymentImpl("test-container", new ServerConnectionImpl<>(null), null);
      runtime.setDeploymentModel(deployment);
      ProjectImpl project = new ProjectImpl(dir);

      CountDownLatch finished = new CountDownLatch(1);
      // showLog reports completion through the callback. The latch lets the test wait up to 30
      // seconds for it.
      runtime.showLog(project, finished::countDown);
      assertTrue(finished.await(30, TimeUnit.SECONDS));

      DeploymentLogManagerImpl logManager = (DeploymentLogManagerImpl)deployment.getOrCreateLogManager(project);
      String text = "";
      // Polls up to 100 times at 100 ms, about 10 seconds, because the handler and its text may
      // appear after showLog completes.
      for (int i = 0; i < 100 && !text.contains("second-line"); i++) {
        Thread.sleep(100);
        LoggingHandlerBase log = logManager.getAdditionalLoggingHandlers().stream()
          .filter(handler -> DockerAgentApplication.LOG_PIPE_NAME.equals(handler.getPresentableName())).findFirst().orElse(null);
        // A missing handler counts as empty text, so the loop keeps waiting instead of failing on
        // null.
        text = log == null ? "" : ((JTextArea)log.getComponent()).getText();
      }
      // Both lines must appear in order, each ended by a newline, as the container echoed them.
      assertTrue(text.contains("first-line\nsecond-line\n"), text);
      assertEquals(List.of(), errors);
    }
    finally {
      docker("rm", "-f", containerId);
    }
  }
}
