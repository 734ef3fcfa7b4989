/*
 * Works the network and volume actions of the Services tree through the host and checks the engine
 * with the docker CLI, plus one direct call to the agent's volume dependency graph. Setup
 * registers a Docker server pointing at DOCKER_HOST and connects it with the host's connect
 * action. Every network, volume and container the tests make is named with the per-run prefix, so
 * teardown can find them by name filter. Dialog answers come in field order, and for the network
 * dialog the flags follow the name in a fixed order. The graph test uses its own agent connection
 * and disconnects it when done.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.agent.DockerAgentVolume;
import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph;
import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph.Node;
import com.intellij.docker.agent.delete.helper.DockerVolumeDependenciesGraphKt;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
    // The server is made and configured with the engine address from DOCKER_HOST before it is
    // added, then connected through the host action.
    ourServer = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), ID);
    ourServer.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
    RemoteServersManager.getInstance().addServer(ourServer);
    host(ourProject, "action RemoteServers.ConnectServer " + ID);
  }

  @AfterAll
  static void disconnect() throws Exception {
    host(ourProject, "action RemoteServers.DisconnectServer " + ID);
    RemoteServersManager.getInstance().removeServer(ourServer);
    // Containers go first: a network or volume still used by a container cannot be removed. The
    // `name=` filter matches any name containing the prefix.
    for (String id : docker("ps", "-aq", "--filter", "name=" + ID).split("\\s+")) {
      if (!id.isEmpty()) docker("rm", "-f", id);
    }
    for (String name : docker("network", "ls", "-q", "--filter", "name=" + ID).split("\\s+")) {
      if (!name.isEmpty()) docker("network", "rm", name);
    }
    for (String name : docker("volume", "ls", "-q", "--filter", "name=" + ID).split("\\s+")) {
      if (!name.isEmpty()) docker("volume", "rm", name);
    }
  }

  private static String action(String id, String node, String... answers) {
    // Command line: action id, then the node path as server/group, then each answer quoted.
    StringBuilder line = new StringBuilder("action " + id + " " + ID + "/" + node);
    for (String answer : answers) line.append(" --answer \"").append(answer).append('"');
    return host(ourProject, line.toString());
  }

  @Test
  void createNetworkAndVolumeFromTheirGroups() throws Exception {
    // name, then the tags in order: bridge, overlay, --attachable, --internal
    action("Docker.CreateNetwork", "Networks", ID + "-made", "true", "false", "true", "false");
    action("Docker.CreateVolume", "Volumes", ID + "-made");

    // The answers bridge=true, attachable=true, internal=false show up as driver bridge,
    // Attachable true, Internal false.
    assertEquals("bridge true false", docker("network", "inspect", ID + "-made", "--format", "{{.Driver}} {{.Attachable}} {{.Internal}}"));
    assertEquals(ID + "-made", docker("volume", "inspect", ID + "-made", "--format", "{{.Name}}"));
    String tree = host(ourProject, "services");
    // The new network must appear below the Networks group label in the tree.
    assertTrue(tree.contains("Networks") && tree.indexOf(ID + "-made") > tree.indexOf("Networks"), tree);
  }

  @Test
  void dialogsRefuseBlankOrExistingNamesAndOverlayOutsideSwarm() throws Exception {
    docker("network", "create", ID + "-taken");
    docker("volume", "create", ID + "-taken");
    // Snapshots of all networks and volumes; comparing them at the end shows no refused dialog
    // created anything.
    String networks = docker("network", "ls", "-q");
    String volumes = docker("volume", "ls", "-q");

    assertTrue(action("Docker.CreateNetwork", "Networks", "").contains("Enter a network name"));
    // A name of spaces only counts as blank.
    assertTrue(action("Docker.CreateNetwork", "Networks", "  ").contains("Enter a network name"));
    assertTrue(action("Docker.CreateNetwork", "Networks", ID + "-taken").contains("A network with this name already exists"));
    // bridge=false, overlay=true asks for an overlay network, which the dialog refuses while the
    // engine is not in swarm mode.
    assertTrue(action("Docker.CreateNetwork", "Networks", ID + "-overlay", "false", "true").contains("needs the engine to run in swarm mode"));
    assertTrue(action("Docker.CreateVolume", "Volumes", ID + "-taken").contains("A volume with this name already exists"));
    assertEquals(networks, docker("network", "ls", "-q"));
    assertEquals(volumes, docker("volume", "ls", "-q"));
    // the actions show on their own group only
    assertTrue(action("Docker.CreateVolume", "Networks").contains("is not enabled here"));
  }

  @Test
  void deleteNetworkFromItsNodeButNotAPredefinedOne() throws Exception {
    docker("network", "create", ID + "-gone");
    // The generic delete action on a network node removes it from the engine.
    host(ourProject, "action $Delete " + ID + "/Networks/" + ID + "-gone");
    assertFalse(docker("network", "ls", "--format", "{{.Name}}").lines().anyMatch((ID + "-gone")::equals));

    // bridge is one of the engine's built-in networks: deleting it is refused and it stays listed.
    assertTrue(host(ourProject, "action $Delete " + ID + "/Networks/bridge").contains("Pre-defined network cannot be removed"));
    assertTrue(docker("network", "ls", "--format", "{{.Name}}").lines().anyMatch("bridge"::equals));
  }

  @Test
  void deleteVolumeWithTheContainerThatUsesItOnlyWhenTheUserAgrees() throws Exception {
    docker("volume", "create", ID + "-used");
    docker("run", "-d", "--name", ID + "-c", "-v", ID + "-used:/data", "busybox:latest", "sleep", "600");
    // The prompt names the container using the volume; answering no keeps both volume and
    // container.
    String refused = host(ourProject, "action $Delete " + ID + "/Volumes/" + ID + "-used --answer no");
    assertTrue(refused.contains("Volume " + ID + "-used is used by the containers " + ID + "-c."), refused);
    assertEquals(ID + "-used", docker("volume", "ls", "-q", "--filter", "name=" + ID + "-used"));
    assertEquals(ID + "-c", docker("ps", "-a", "--filter", "name=" + ID + "-c", "--format", "{{.Names}}"));

    // Answering yes removes the container, then the volume it mounted.
    host(ourProject, "action $Delete " + ID + "/Volumes/" + ID + "-used --answer yes");
    assertEquals("", docker("ps", "-aq", "--filter", "name=" + ID + "-c"));
    assertEquals("", docker("volume", "ls", "-q", "--filter", "name=" + ID + "-used"));
  }

  @Test
  void dependencyGraphSharesOneNodeForAContainerMountingTwoVolumes() throws Exception {
    // Three volumes, of which "-free" is mounted by no container.
    for (String volume : List.of("-a", "-b", "-free")) docker("volume", "create", ID + volume);
    docker("create", "--name", ID + "-both", "-v", ID + "-a:/a", "-v", ID + "-b:/b", "busybox:latest", "true");
    DockerAgent agent = DockerAgent.createInstance();
    // A separate agent connection for the graph; the error handler throws, so any connection error
    // fails the test, and no logger is passed.
    agent.connect(new DockerAgentConfig() {
      @Override
      public String getApiUrl() {
        return System.getenv("DOCKER_HOST");
      }

      @Override
      public String getCertificatesPath() {
        return null;
      }
    }, null, error -> { throw new AssertionError(error); });
    try {
      // Only this test's volumes are given to the graph, so other volumes on the engine do not
      // change the node counts.
      List<DockerAgentVolume> volumes = Arrays.stream(agent.getVolumes())
        .filter(v -> List.of(ID + "-a", ID + "-b", ID + "-free").contains(v.getName())).toList();
      // `runBlocking` runs the Kotlin suspend function from Java; the lambda hands it the
      // continuation.
      DockerApplicationDependenciesGraph<DockerAgentVolume> graph = BuildersKt.runBlocking(
        EmptyCoroutineContext.INSTANCE, (scope, continuation) -> DockerVolumeDependenciesGraphKt.computeVolumeDependenciesGraph(volumes, agent, continuation));

      // Volume nodes keyed by name; `toMap` throws on a repeated name, so a duplicated volume node
      // would also fail here.
      Map<String, Node> volumeNodes = graph.getNodes().stream().filter(n -> n instanceof Node.Volume)
        .collect(Collectors.toMap(n -> ((Node.Volume)n).getVolume().getName(), n -> n));
      List<Node> containers = graph.getNodes().stream().filter(n -> n instanceof Node.Container).toList();
      // Three volumes but one container node: the container that mounts two volumes must appear
      // once.
      assertEquals(3, volumeNodes.size());
      assertEquals(1, containers.size());
      assertEquals(ID + "-both", ((Node.Container)containers.get(0)).getContainer().getName());
      // Comparing the whole child lists shows both volumes point to that same single node and
      // nothing else.
      assertEquals(containers, volumeNodes.get(ID + "-a").getChildren());
      assertEquals(containers, volumeNodes.get(ID + "-b").getChildren());
      assertEquals(List.of(), volumeNodes.get(ID + "-free").getChildren());
    }
    finally {
      agent.disconnect();
    }
  }

  @Test
  void connectAndDisconnectAContainerInANetworkNodesDetails() throws Exception {
    docker("network", "create", ID + "-joined");
    String container = docker("run", "-d", "--name", ID + "-member", "busybox:latest", "sleep", "600");
    String node = ID + "/Networks/" + ID + "-joined";

    // The answer is the container's name; afterwards the network's Containers map must hold its
    // id, as printed by `docker run -d`.
    host(ourProject, "click " + node + " - \"Connect Container...\" --answer " + ID + "-member");
    assertTrue(docker("network", "inspect", ID + "-joined", "--format", "{{json .Containers}}").contains(container));
    String details = host(ourProject, "show " + node);
    // The details show the driver and a table row starting with the member's name.
    assertTrue(details.contains("Driver: bridge") && details.contains(ID + "-member | "), details);

    // A name the engine does not know gives "No such container".
    assertTrue(host(ourProject, "click " + node + " - \"Connect Container...\" --answer " + ID + "-nobody").contains("No such container"));
    // Row 0 is the only member, so this disconnect leaves the network empty.
    host(ourProject, "click " + node + " - Disconnect --row 0");
    // The Containers map prints as "{}" when no container is connected.
    assertEquals("{}", docker("network", "inspect", ID + "-joined", "--format", "{{json .Containers}}"));
    assertFalse(host(ourProject, "show " + node).contains(ID + "-member"));
  }
}
