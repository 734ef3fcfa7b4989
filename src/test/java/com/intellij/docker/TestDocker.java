/*
 * Gives the tests the docker CLI and the host's commands. docker() adds "-H" with DOCKER_HOST and
 * hands the line to run, which requires exit code 0. connect and disconnect add and remove a
 * Docker server through RemoteServersManager and drive the host's connect and disconnect actions.
 * host and hostUntil redirect System.out into a buffer while HostMain.run executes, restore it,
 * and echo what they caught; hostUntil keeps catching until every expected text has appeared or
 * the seconds have passed.
 */
package com.intellij.docker;

import com.intellij.host.HostMain;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the docker CLI and the host's commands for the tests; the engine is the one DOCKER_HOST names.
 */
public final class TestDocker {
  public static String docker(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("docker", "-H", System.getenv("DOCKER_HOST")));
    command.addAll(Arrays.asList(args));
    return run(command);
  }

  /**
   * stderr is merged into the output, which is trimmed and serves as the failure message when the
   * exit code is not 0.
   */
  public static String run(List<String> command) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    Process process = builder.start();
    String output = new String(process.getInputStream().readAllBytes()).trim();
    // waitFor returns false when there is no exit within 120 seconds, failing the assertion.
    assertTrue(process.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue(), output);
    return output;
  }

  /** A connection named so, to the engine DOCKER_HOST names, connected from the host. */
  public static RemoteServer<DockerCloudConfiguration> connect(Project project, String name) {
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), name);
    // The URL is set before addServer, so the server is registered already configured.
    server.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
    RemoteServersManager.getInstance().addServer(server);
    // The name goes unquoted into the command line, so callers pass names without spaces.
    host(project, "action RemoteServers.ConnectServer " + name);
    return server;
  }

  public static void disconnect(Project project, RemoteServer<DockerCloudConfiguration> server) {
    host(project, "action RemoteServers.DisconnectServer " + server.getName());
    RemoteServersManager.getInstance().removeServer(server);
  }

  /** What the host prints for one command line. */
  public static String host(Project project, String command) {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      HostMain.run(project, command);
    }
    finally {
      // Restored in finally, so an exception from the host does not leave System.out pointing at
      // the buffer.
      System.setOut(out);
    }
    String printed = buffer.toString(StandardCharsets.UTF_8);
    // Echoed to the real output so the test log still shows the host's text.
    out.print(printed);
    return printed;
  }

  /**
   * What the host prints for one command line and afterwards, from its consoles' threads, until every expected
   * text has come (or the seconds are over).
   */
  public static String hostUntil(Project project, String command, int seconds, String... expected) throws InterruptedException {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      HostMain.run(project, command);
      // seconds * 1000L is computed as a long, e.g. 20 gives a deadline 20000 ms away.
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (System.currentTimeMillis() < end) {
        String printed = buffer.toString(StandardCharsets.UTF_8);
        // Console threads' output lands in the buffer while it is installed; with no expected
        // texts, allMatch is true and the wait ends at once.
        if (Arrays.stream(expected).allMatch(printed::contains)) break;
        Thread.sleep(100);
      }
    }
    finally {
      // From here on, console output goes to the real System.out again and is not returned.
      System.setOut(out);
    }
    String printed = buffer.toString(StandardCharsets.UTF_8);
    out.print(printed);
    return printed;
  }
}
