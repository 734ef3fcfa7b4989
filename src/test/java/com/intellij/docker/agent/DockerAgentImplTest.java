/*
 * Checks the Docker agent directly against the engine at DOCKER_HOST: listing a created container
 * with its label and status, and reporting a connection failure. Errors from connect go to a list
 * so the tests can count them.
 */
package com.intellij.docker.agent;

import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import org.junit.jupiter.api.Test;

import static com.intellij.docker.TestDocker.docker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class DockerAgentImplTest {
  /**
   * Drops all log output.
   */
  private static final CloudAgentLogger LOGGER = new CloudAgentLogger() {
    @Override
    public void debugEx(Exception exception) {
    }

    @Override
    public void debug(String message) {
    }
  };

  private static DockerAgentConfig config(String apiUrl) {
    return new DockerAgentConfig() {
      @Override
      public String getApiUrl() {
        return apiUrl;
      }

      @Override
      public String getCertificatesPath() {
        return null;
      }
    };
  }

  @Test
  void listsContainerWithLabelsAndImage() throws Exception {
    // Created but not started, so its status must count as stopped.
    String containerId = docker("create", "--label", "agent.test=yes", "busybox:latest", "sleep", "60");
    List<String> errors = new ArrayList<>();
    DockerAgent agent = DockerAgent.createInstance();
    agent.connect(config(System.getenv("DOCKER_HOST")), LOGGER, errors::add);
    // No error may be reported for the real engine.
    assertEquals(List.of(), errors);
    assertTrue(agent.isConnected());
    try {

      DockerAgentApplication[] applications = agent.getApplications();
      DockerAgentApplication container = Arrays.stream(applications)
        .filter(app -> containerId.equals(app.getContainerId())).findFirst().orElseThrow();
      assertEquals("yes", container.getContainerLabels().get("agent.test"));
      assertTrue(DockerUtil.isStoppedStatus(container.getAgentApplicationStatus()), container.getAgentApplicationStatus());
      // Image entries carry a null container id; busybox:latest must be among them.
      assertTrue(Arrays.stream(applications).anyMatch(
        app -> app.getContainerId() == null && Arrays.asList(app.getImageRepoTags()).contains("busybox:latest")));
      assertEquals(containerId, agent.findContainer(containerId).getContainerId());
    }
    finally {
      docker("rm", "-f", containerId);
      agent.disconnect();
    }
    // After disconnect in finally the agent reports itself disconnected.
    assertFalse(agent.isConnected());
  }

  @Test
  void missingSocketIsReportedToErrorHandler() {
    List<String> errors = new ArrayList<>();
    DockerAgent agent = DockerAgent.createInstance();
    // A socket in a directory that does not exist: connect must fail and report exactly one error.
    agent.connect(config("unix:///tmp/no-such-dir/docker.sock"), LOGGER, errors::add);
    assertFalse(agent.isConnected());
    assertEquals(1, errors.size(), errors.toString());
  }
}
