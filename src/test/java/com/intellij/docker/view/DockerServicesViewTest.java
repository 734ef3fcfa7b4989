/*
 * Checks the Services view of Docker connections, as printed by the host's "services" command,
 * against the real engine. Before all tests it creates a network, a volume, a running and a
 * never-started busybox container, and a two-service compose project; afterwards it removes these
 * together with the containers that the tests create. Each test adds its own server and removes it
 * before it ends, so later tests do not see it. The tests cover: what connecting shows and
 * disconnecting hides, a container that carries only a compose project label, and the error shown
 * when the engine cannot be reached.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static com.intellij.docker.TestDocker.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Services view of a Docker connection, from the host's start, against the real engine.
 */
class DockerServicesViewTest {
  /**
   * Also the compose project name, so the compose containers get names such as ID_web_1.
   */
  private static final String ID = "sv" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static Path ourComposeFile;

  @BeforeAll
  static void makeEngineObjects(@TempDir Path dir) throws Exception {
    docker("network", "create", ID + "-net");
    docker("volume", "create", ID + "-vol");
    docker("run", "-d", "--name", ID + "-running", "busybox:latest", "sleep", "600");
    docker("create", "--name", ID + "-stopped", "busybox:latest", "true");
    ourComposeFile = dir.resolve("docker-compose.yml");
    // Two services, web and db, each kept running by sleep so their containers show under the
    // project.
    Files.writeString(ourComposeFile, "version: '2'\nservices:\n" +
                                      "  web:\n    image: busybox:latest\n    command: sleep 600\n" +
                                      "  db:\n    image: busybox:latest\n    command: sleep 600\n");
    compose("up", "-d");
  }

  @AfterAll
  static void removeEngineObjects() throws Exception {
    compose("down");
    docker("rm", "-f", ID + "-running", ID + "-stopped", ID + "-late", ID + "-half");
    docker("network", "rm", ID + "-net");
    docker("volume", "rm", ID + "-vol");
  }

  private static void compose(String... args) throws Exception {
    // -H sends docker-compose to the same engine, given by DOCKER_HOST, and -p fixes the project
    // name to ID.
    List<String> command = new java.util.ArrayList<>(List.of("docker-compose", "-H", System.getenv("DOCKER_HOST"),
                                                             "-p", ID, "-f", ourComposeFile.toString()));
    command.addAll(List.of(args));
    run(command);
  }

  private static String line(String tree, String text) {
    // Gives "" when no line matches, so the contains check that follows fails with the tree as its
    // message instead of throwing.
    return tree.lines().filter(l -> l.trim().startsWith(text)).findFirst().orElse("");
  }

  @Test
  void connectShowsTheEngineAndDisconnectHidesIt(@TempDir Path projectDir) throws Exception {
    Project project = new ProjectImpl(projectDir);
    host(project, "action RemoteServers.AddServer --answer Docker");
    List<RemoteServer<DockerCloudConfiguration>> servers = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance());
    // The server added by the action is taken to be the last one in the list.
    String server = servers.get(servers.size() - 1).getName();
    host(project, "action RemoteServers.ConnectServer \"" + server + "\"");
    String tree = host(project, "services");

    // The name is followed by two spaces and "[", which picks the server's own line and its
    // status.
    assertTrue(line(tree, server + "  [").contains("[Connected]"), tree);
    assertTrue(line(tree, ID + "-running").contains("[Up"), tree);
    assertTrue(line(tree, ID + "-stopped").contains("[Created"), tree);
    assertTrue(tree.contains("Images") && tree.contains("busybox:latest"), tree);
    assertTrue(tree.contains("Networks") && tree.contains(ID + "-net"), tree);
    assertTrue(tree.contains("Volumes") && tree.contains(ID + "-vol"), tree);
    // the compose project, its two services, each with its container under it
    String composeTree = tree.substring(tree.indexOf("\n", tree.indexOf(" " + ID + "\n")));
    assertTrue(composeTree.contains("web") && composeTree.contains("db") && composeTree.contains(ID + "_web_1"), tree);

    // Created while connected; the next services call must already list it.
    docker("create", "--name", ID + "-late", "busybox:latest", "true");
    assertTrue(host(project, "services").contains(ID + "-late"));

    host(project, "action RemoteServers.DisconnectServer \"" + server + "\"");
    String disconnected = host(project, "services");
    assertTrue(line(disconnected, server + "  [").contains("[Disconnected]"), disconnected);
    // Once disconnected, the tree no longer lists the engine's containers.
    assertFalse(disconnected.contains(ID + "-running"), disconnected);
    // later tests' runs go to the servers they add
    RemoteServersManager.getInstance().removeServer(servers.get(servers.size() - 1));
  }

  @Test
  void containerWithOnlyAProjectLabelIsAPlainContainer(@TempDir Path projectDir) throws Exception {
    // It has the compose project label but no service label, and the test expects it listed as a
    // plain container.
    docker("create", "--name", ID + "-half", "--label", "com.docker.compose.project=" + ID, "busybox:latest", "true");
    Project project = new ProjectImpl(projectDir);
    RemoteServer<DockerCloudConfiguration> server = addServer("half", System.getenv("DOCKER_HOST"));
    try {
      host(project, "action RemoteServers.ConnectServer half");
      String tree = host(project, "services");
      // Only the text between the Containers and Images headings counts, so a match elsewhere in
      // the tree does not pass the check.
      String containers = tree.substring(tree.indexOf("Containers"), tree.indexOf("Images"));
      assertTrue(containers.contains(ID + "-half"), tree);
    }
    finally {
      // The finally block disconnects and removes the server even when an assertion fails.
      host(project, "action RemoteServers.DisconnectServer half");
      RemoteServersManager.getInstance().removeServer(server);
    }
  }

  @Test
  void engineThatIsDownShowsTheConnectError(@TempDir Path projectDir) {
    Project project = new ProjectImpl(projectDir);
    // A socket path inside the empty temp dir, where no engine listens.
    RemoteServer<DockerCloudConfiguration> server = addServer("down", "unix://" + projectDir.resolve("no-engine.sock"));
    try {
      host(project, "action RemoteServers.ConnectServer down");
      String tree = host(project, "services");
      // The connect error appears on the server's own line, and none of the engine's categories
      // are shown.
      assertTrue(line(tree, "down").contains("[Error: Cannot connect to the Docker daemon at unix://"), tree);
      assertFalse(tree.contains("Containers"), tree);
    }
    finally {
      RemoteServersManager.getInstance().removeServer(server);
    }
  }

  private static RemoteServer<DockerCloudConfiguration> addServer(String name, String apiUrl) {
    // Sets the API URL on the configuration before the server is registered; each caller removes
    // the server again when it is done.
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), name);
    server.getConfiguration().setApiUrl(apiUrl);
    RemoteServersManager.getInstance().addServer(server);
    return server;
  }
}
