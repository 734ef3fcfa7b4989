/*
 * Runs start, stop and delete on container nodes of the Services tree through the host and checks
 * the engine and the tree afterwards. Setup makes five containers, each meant for one case: a
 * running loop, a created-but-never-started loop, two that only run `true` for deletion, and one
 * whose program does not exist so that starting it fails. All share one project and server, and
 * teardown force-removes every one of them. `status` reads a container's line from the printed
 * tree, so checks go by the status text in brackets. Where an action does not fit a node's state,
 * the host answers "is not enabled here" instead of running it.
 */
package com.intellij.docker.action;

import com.intellij.docker.TestDocker;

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

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Start, stop and delete of containers from the host's start, on container nodes of the Services tree, against
 * the real engine; which of them a node's status enables; a docker call that fails.
 */
class ContainerLifecycleActionsTest {
  private static final String ID = "cl" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String SERVER = "lifecycle-" + ID;
  /** Ends on a TERM at once (a shell of PID 1 would otherwise wait for the engine's kill). */
  private static final String LOOP = "trap 'exit 0' TERM; while true; do echo tick; sleep 1; done";
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  private static Project ourProject;

  @BeforeAll
  static void connect(@TempDir Path dir) throws Exception {
    docker("run", "-d", "--name", ID + "-running", "busybox:latest", "sh", "-c", LOOP);
    docker("create", "--name", ID + "-created", "busybox:latest", "sh", "-c", LOOP);
    docker("create", "--name", ID + "-del1", "busybox:latest", "true");
    docker("create", "--name", ID + "-del2", "busybox:latest", "true");
    docker("create", "--name", ID + "-broken", "busybox:latest", "/no/such/program");
    ourProject = new ProjectImpl(dir);
    ourServer = TestDocker.connect(ourProject, SERVER);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    TestDocker.disconnect(ourProject, ourServer);
    docker("rm", "-f", ID + "-running", ID + "-created", ID + "-del1", ID + "-del2", ID + "-broken");
  }

  static String node(String name) {
    return "\"" + SERVER + "/Containers/" + name + "\"";
  }

  static String status(String tree, String name) {
    // Takes the first tree line whose trimmed text is the name, two spaces and '['; it returns ""
    // when there is none, so a following `contains` check fails instead of throwing.
    return tree.lines().filter(l -> l.trim().startsWith(name + "  [")).findFirst().orElse("");
  }

  @Test
  void startAndStopAContainerAndTheNodeFollows() {
    host(ourProject, "action Docker.StartContainer " + node(ID + "-created"));
    // The created container must now show as running.
    assertTrue(status(host(ourProject, "services"), ID + "-created").contains("[Up"));

    host(ourProject, "action Docker.StopContainer " + node(ID + "-created"));
    String tree = host(ourProject, "services");
    // "Exited (0)" because LOOP's trap exits with 0 on the TERM sent by stop.
    assertTrue(status(tree, ID + "-created").contains("[Exited (0)"), tree);

    // stopping the stopped container again: the action is not enabled there
    assertTrue(host(ourProject, "action Docker.StopContainer " + node(ID + "-created")).contains("error: action Docker.StopContainer is not enabled here"));
  }

  @Test
  void deleteTakesTheWholeSelectionWithOneConfirmation() throws Exception {
    // Two node paths joined by ';' inside one quoted argument form a multi-selection.
    String selection = "\"" + SERVER + "/Containers/" + ID + "-del1;" + SERVER + "/Containers/" + ID + "-del2\"";
    // Answering no must leave both containers in the tree.
    String asked = host(ourProject, "action Docker.DeleteContainer " + selection + " --answer no");
    assertTrue(asked.contains("[Delete Container] Are you sure to delete container(s)?"), asked);
    String tree = host(ourProject, "services");
    assertTrue(tree.contains(ID + "-del1") && tree.contains(ID + "-del2"), tree);

    String deleted = host(ourProject, "action Docker.DeleteContainer " + selection + " --answer yes");
    // The question appears at most once for the two containers (both indexes are -1 if it is
    // absent, and equal if it appears once).
    assertTrue(deleted.indexOf("Are you sure") == deleted.lastIndexOf("Are you sure"), deleted);
    tree = host(ourProject, "services");
    assertFalse(tree.contains(ID + "-del1") || tree.contains(ID + "-del2"), tree);
    // The engine itself must no longer list either container.
    assertFalse(docker("ps", "-a", "--format", "{{.Names}}").contains(ID + "-del"));
  }

  @Test
  void aNodesStatusEnablesItsActions() {
    String running = node(ID + "-running");
    String stopped = node(ID + "-broken");
    String notEnabled = "is not enabled here";
    assertTrue(host(ourProject, "action Docker.StartContainer " + running).contains(notEnabled));
    // A disabled action still gives output, the message checked below.
    assertFalse(host(ourProject, "action Docker.StopContainer " + stopped).isEmpty());
    assertTrue(host(ourProject, "action Docker.StopContainer " + stopped).contains(notEnabled));
    assertTrue(host(ourProject, "action Docker.AttachToContainer " + stopped).contains(notEnabled));
    assertTrue(host(ourProject, "action Docker.ExecInContainer " + stopped).contains(notEnabled));
    // start takes one node only; delete takes a selection
    assertTrue(host(ourProject, "action Docker.StartContainer \"" + SERVER + "/Containers/" + ID + "-broken;" + SERVER + "/Containers/" + ID + "-created\"")
                 .contains(notEnabled));
    // the container actions are not for image nodes
    String tree = host(ourProject, "services");
    // Cuts the tree from the "    Images" group after this server's root line, so image groups of
    // servers printed earlier are skipped.
    String images = tree.substring(tree.indexOf("    Images", tree.indexOf(SERVER + "  [")));
    // an image node of this engine (another's names may hold '/', which the host's node path splits at)
    String image = images.lines().skip(1).takeWhile(l -> l.startsWith("      ")).map(l -> l.trim().replaceAll("  \\[.*", ""))
      .filter(name -> !name.contains("/")).findFirst().orElseThrow();
    // The image is the first line under Images indented by six spaces, with its bracketed status
    // stripped and no '/' in its name; inspect must be disabled on it.
    assertTrue(host(ourProject, "action Docker.InspectContainer \"" + SERVER + "/Images/" + image + "\"").contains(notEnabled), image);
  }

  @Test
  void aFailedDockerCallIsReportedAndTheNodeShowsTheEnginesStatus() {
    // System.err is swapped for a buffer because the error notification is printed there.
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      host(ourProject, "action Docker.StartContainer " + node(ID + "-broken"));
    }
    finally {
      // Restored in finally so later tests write to the real stream even if the host call throws.
      System.setErr(err);
    }
    String reported = buffer.toString(StandardCharsets.UTF_8);
    // The notification must be an error prefixed "Docker: " and name the missing program.
    assertTrue(reported.contains("[notification Error] Docker: ") && reported.contains("/no/such/program"), reported);
    String tree = host(ourProject, "services");
    // After the failed start the node shows the engine's status, which is not "Up".
    assertFalse(status(tree, ID + "-broken").contains("[Up"), tree);
  }
}
