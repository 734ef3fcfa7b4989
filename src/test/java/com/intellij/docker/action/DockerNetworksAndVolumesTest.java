package com.intellij.docker.action;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The network and volume jobs of the Services tree, from the host's start, against the real engine.
 */
class DockerNetworksAndVolumesTest {
  private static final String ID = "nv" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static Project ourProject;
  private static RemoteServer<DockerCloudConfiguration> ourServer;

  @BeforeAll
  static void connect() throws Exception {
    ourProject = new ProjectImpl(Files.createTempDirectory(ID));
    ourServer = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), ID);
    ourServer.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
    RemoteServersManager.getInstance().addServer(ourServer);
    host(ourProject, "action RemoteServers.ConnectServer " + ID);
  }

  @AfterAll
  static void disconnect() throws Exception {
    host(ourProject, "action RemoteServers.DisconnectServer " + ID);
    RemoteServersManager.getInstance().removeServer(ourServer);
    docker("rm", "-f", ID + "-c");
    for (String name : docker("network", "ls", "-q", "--filter", "name=" + ID).split("\\s+")) {
      if (!name.isEmpty()) docker("network", "rm", name);
    }
    for (String name : docker("volume", "ls", "-q", "--filter", "name=" + ID).split("\\s+")) {
      if (!name.isEmpty()) docker("volume", "rm", name);
    }
  }

  private static String action(String id, String node, String... answers) {
    StringBuilder line = new StringBuilder("action " + id + " " + ID + "/" + node);
    for (String answer : answers) line.append(" --answer \"").append(answer).append('"');
    return host(ourProject, line.toString());
  }

  @Test
  void createNetworkAndVolumeFromTheirGroups() throws Exception {
    // name, then the tags in order: bridge, overlay, --attachable, --internal
    action("Docker.CreateNetwork", "Networks", ID + "-made", "true", "false", "true", "false");
    action("Docker.CreateVolume", "Volumes", ID + "-made");

    assertEquals("bridge true false", docker("network", "inspect", ID + "-made", "--format", "{{.Driver}} {{.Attachable}} {{.Internal}}"));
    assertEquals(ID + "-made", docker("volume", "inspect", ID + "-made", "--format", "{{.Name}}"));
    String tree = host(ourProject, "services");
    assertTrue(tree.contains("Networks") && tree.indexOf(ID + "-made") > tree.indexOf("Networks"), tree);
  }

  @Test
  void dialogsRefuseBlankOrExistingNamesAndOverlayOutsideSwarm() throws Exception {
    docker("network", "create", ID + "-taken");
    docker("volume", "create", ID + "-taken");
    String networks = docker("network", "ls", "-q");
    String volumes = docker("volume", "ls", "-q");

    assertTrue(action("Docker.CreateNetwork", "Networks", "").contains("Enter a network name"));
    assertTrue(action("Docker.CreateNetwork", "Networks", "  ").contains("Enter a network name"));
    assertTrue(action("Docker.CreateNetwork", "Networks", ID + "-taken").contains("A network with this name already exists"));
    assertTrue(action("Docker.CreateNetwork", "Networks", ID + "-overlay", "false", "true").contains("needs the engine to run in swarm mode"));
    assertTrue(action("Docker.CreateVolume", "Volumes", ID + "-taken").contains("A volume with this name already exists"));
    assertEquals(networks, docker("network", "ls", "-q"));
    assertEquals(volumes, docker("volume", "ls", "-q"));
    // the actions show on their own group only
    assertTrue(action("Docker.CreateVolume", "Networks").contains("is not enabled here"));
  }
}
