/*
 * Deploys a one-service compose file through ComposeDeploymentRuntime against the engine named by
 * DOCKER_HOST, then undeploys it. A ServerTaskExecutor that runs each task on the calling thread
 * lets the cache build the runtime directly from a server configuration. The deploy and undeploy
 * callbacks complete futures that the test waits on for up to 120 seconds. Between the steps,
 * plain docker commands check the container's state and then its removal.
 */
package com.intellij.docker.runtimes;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.host.ProjectImpl;
import com.intellij.remoteServer.impl.runtime.deployment.DeploymentTaskImpl;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ComposeDeploymentRuntimeTest {
  @Test
  void upAndDownOfOneService(@TempDir Path dir) throws Exception {
    Path composeFile = dir.resolve("one.yml");
    // With project name composetest and service app, docker-compose names the container in its
    // project_service_index form, composetest_app_1. That name is inspected below.
    Files.writeString(composeFile, "version: '3'\nservices:\n  app:\n    image: busybox:latest\n    command: sleep 300\n");
    DockerCloudConfiguration server = new DockerCloudConfiguration();
    // The docker CLI used by the helper reads the same DOCKER_HOST variable, so both sides talk to
    // one engine.
    server.setApiUrl(System.getenv("DOCKER_HOST"));
    // Runs every submitted task synchronously, so deploy and undeploy do their work on the test's
    // thread.
    ServerTaskExecutor executor = new ServerTaskExecutor() {
      @Override
      public void submit(Runnable command) {
        command.run();
      }

      @Override
      public void submit(com.intellij.util.ThrowableRunnable<?> command, com.intellij.remoteServer.runtime.RemoteOperationCallback callback) {
        // The callback form is not expected here; throwing makes any use of it fail the test
        // instead of passing silently.
        throw new UnsupportedOperationException();
      }

      @Override
      public void execute(Runnable command) {
        command.run();
      }
    };
    DockerRuntimesCache cache =
      new DockerRuntimesCache(new DockerRuntimesManagerImpl(), new DockerRuntimeContext(new DockerServerRuntimeInstance(server, executor)));
    DockerDeploymentConfiguration configuration = new DockerDeploymentConfiguration();
    configuration.setSourceFilePath(composeFile.toString());
    // The project name fixes both the container name and the com.docker.compose.project label
    // filtered on at the end.
    configuration.setComposeProjectName("composetest");

    // Only the configuration and the project are given to the task; its other arguments are null.
    ComposeDeploymentRuntime runtime =
      cache.createComposeRuntime(new DeploymentTaskImpl<>(null, configuration, new ProjectImpl(dir), null, null));
    CompletableFuture<DeploymentRuntime> deployed = new CompletableFuture<>();
    runtime.deploy(new ServerRuntimeInstance.DeploymentOperationCallback() {
      @Override
      public Deployment succeeded(DeploymentRuntime deploymentRuntime) {
        deployed.complete(deploymentRuntime);
        return null;
      }

      @Override
      public void errorOccurred(String errorMessage) {
        // Turns the reported message into an AssertionError, so get below throws with that message
        // instead of waiting out the timeout.
        deployed.completeExceptionally(new AssertionError(errorMessage));
      }
    }, false);
    // The callback must hand back the runtime that was deployed, not a new object.
    assertSame(runtime, deployed.get(120, TimeUnit.SECONDS));
    assertEquals("running", docker("inspect", "-f", "{{.State.Status}}", "composetest_app_1"));
    // The pipe's text is passed as the assertion message so a failure shows what the runtime
    // printed.
    assertTrue(runtime.getPipe().getText().contains("composetest_app_1"), runtime.getPipe().getText());

    CompletableFuture<Void> undeployed = new CompletableFuture<>();
    runtime.undeploy(new DeploymentRuntime.UndeploymentTaskCallback() {
      @Override
      public void succeeded() {
        undeployed.complete(null);
      }

      @Override
      public void errorOccurred(String errorMessage) {
        undeployed.completeExceptionally(new AssertionError(errorMessage));
      }
    });
    undeployed.get(120, TimeUnit.SECONDS);
    // An empty listing by project label means undeploy removed every container of the project,
    // stopped ones included (-a).
    assertEquals("", docker("ps", "-aq", "--filter", "label=com.docker.compose.project=composetest"));
  }

  /**
   * Stderr is merged into the output and the exit code is not read, so a failing command returns
   * its message as a string.
   */
  private static String docker(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "docker";
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to the end before waitFor so that a full pipe cannot block the process.
    // trim drops the trailing newline, which the exact comparisons with "running" and "" rely on.
    String output = new String(process.getInputStream().readAllBytes()).trim();
    process.waitFor();
    return output;
  }
}
