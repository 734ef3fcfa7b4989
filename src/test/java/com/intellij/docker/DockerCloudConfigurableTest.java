/*
 * Exercises the Docker server's settings screen by driving the host's Add Server action with
 * scripted answers, against engines whose addresses come from DOCKER_HOST, DOCKER_TCP_HOST,
 * DOCKER_TLS_HOST and PODMAN_HOST. Setup writes two machine folders under MACHINE_STORAGE_PATH,
 * one Running and one Stopped, each pointing at the TLS listener and holding its certificates, for
 * the executable at stubs/docker-machine to report. add() records each server that appeared during
 * its call in ourAdded. connectLast and lastConfiguration read the last recorded entry, so they
 * must follow an add that created a server. Teardown deletes the machine folders and disconnects
 * and removes each recorded server.
 */
package com.intellij.docker;

import com.intellij.docker.machine.DockerMachine;
import com.intellij.docker.machine.DockerMachineCommandException;
import com.intellij.docker.machine.DockerMachineNotStartedException;
import com.intellij.docker.machine.DockerMachineSettings;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The connection settings screen (the server type's, as the host's Add Server shows it) against the real engine's
 * socket, TCP and TLS listeners and Podman, with Docker Machine's stand-in (stubs/docker-machine) over machines made
 * here.
 */
class DockerCloudConfigurableTest {
  /**
   * Per-run suffix taken from System.nanoTime, so the machine folders, the temp project and the
   * server names of different runs do not collide.
   */
  private static final String ID = "cs" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  /**
   * Resolved once against the working directory, so the same absolute string is typed as an answer
   * and later compared with the saved setting.
   */
  private static final String DOCKER_MACHINE = Path.of("stubs/docker-machine").toAbsolutePath().toString();
  private static Project ourProject;

  @BeforeAll
  static void setUp() throws Exception {
    // The project gets a fresh temp folder whose name starts with ID.
    ourProject = new ProjectImpl(Files.createTempDirectory(ID));
    // two machines whose engine is the TLS listener: one running, one stopped
    for (String name : new String[]{"up", "down"}) {
      // Path.of throws if MACHINE_STORAGE_PATH is unset, so the environment must provide it;
      // createDirectories also makes the machines folder when it is absent.
      Path machine = Files.createDirectories(Path.of(System.getenv("MACHINE_STORAGE_PATH"), "machines", ID + "-" + name));
      Files.writeString(machine.resolve("url"), System.getenv("DOCKER_TLS_HOST").replace("https://", "tcp://"));
      // This state decides which machine is listed as "(Running)" for import and which one makes
      // getDockerConnectionInfo throw the not-started exception.
      Files.writeString(machine.resolve("state"), name.equals("up") ? "Running" : "Stopped");
      for (String pem : new String[]{"ca.pem", "cert.pem", "key.pem"}) {
        // Copying ca.pem, cert.pem and key.pem here lets the machine folder serve as the
        // certificates path that the import test expects.
        Files.copy(Path.of(System.getenv("DOCKER_TLS_CERTS"), pem), machine.resolve(pem));
      }
    }
  }

  @AfterAll
  static void tearDown() throws Exception {
    for (String name : new String[]{"up", "down"}) {
      try (var files = Files.walk(Path.of(System.getenv("MACHINE_STORAGE_PATH"), "machines", ID + "-" + name))) {
        // Reverse order puts each entry before its parent folder, e.g. machines/x-up/ca.pem before
        // machines/x-up, so every folder is already empty when it is deleted.
        files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    }
    // Each server is disconnected through the host first and only then dropped from the manager.
    for (RemoteServer<?> server : ourAdded) {
      host(ourProject, "action RemoteServers.DisconnectServer \"" + server.getName() + "\"");
      RemoteServersManager.getInstance().removeServer(server);
    }
  }

  /**
   * Filled only by add(), in the order servers appeared, so the last entry is the newest server.
   */
  private static final List<RemoteServer<?>> ourAdded = new ArrayList<>();

  /** Adds a Docker connection through the host's Add Server, its screen filled with these answers; what it printed. */
  private static String add(String... answers) {
    // The first answer picks the Docker type in Add Server; the given answers follow in order,
    // each wrapped in double quotes so that an empty answer is still passed.
    StringBuilder line = new StringBuilder("action RemoteServers.AddServer --answer Docker");
    for (String answer : answers) line.append(" --answer \"").append(answer).append('"');
    // Snapshot of the servers before the action: any server missing from it afterwards is
    // recorded, so a refused screen, as with an empty URL, records nothing.
    List<RemoteServer<?>> before = RemoteServersManager.getInstance().getServers();
    String out = host(ourProject, line.toString());
    for (RemoteServer<?> server : RemoteServersManager.getInstance().getServers()) {
      if (!before.contains(server)) ourAdded.add(server);
    }
    return out;
  }

  /** The server added last, connected; the Services tree then. */
  private static String connectLast() {
    // Throws IndexOutOfBoundsException when no server has been recorded yet.
    String name = ourAdded.get(ourAdded.size() - 1).getName();
    host(ourProject, "action RemoteServers.ConnectServer \"" + name + "\"");
    return host(ourProject, "services");
  }

  private static DockerCloudConfiguration lastConfiguration() {
    return (DockerCloudConfiguration)ourAdded.get(ourAdded.size() - 1).getConfiguration();
  }

  /**
   * Depth-first search that tests a component before its children and returns the first match, or
   * null when nothing matches.
   */
  private static <T extends Component> T find(Component root, Class<T> type, Predicate<T> which) {
    if (type.isInstance(root) && which.test(type.cast(root))) return type.cast(root);
    if (root instanceof Container container) {
      for (Component child : container.getComponents()) {
        T found = find(child, type, which);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  void eachKindOfConnectionIsSetOnTheScreenAndConnects() {
    // Each pair is an API URL and a certificates folder; only the TLS listener has certificates,
    // the others answer with an empty string.
    String[][] kinds = {{System.getenv("DOCKER_HOST"), ""}, {System.getenv("DOCKER_TCP_HOST"), ""},
      {System.getenv("DOCKER_TLS_HOST"), System.getenv("DOCKER_TLS_CERTS")}, {System.getenv("PODMAN_HOST"), ""}};
    for (String[] kind : kinds) {
      add(kind[0], kind[1]);
      // The URL typed on the screen must be stored unchanged in the configuration.
      assertEquals(kind[0], lastConfiguration().getApiUrl());
      String tree = connectLast();
      // The server node must read "[Connected]" with a "Containers  [Deployed]" child on the next
      // line, indented by four spaces.
      assertTrue(tree.contains(ourAdded.get(ourAdded.size() - 1).getName() + "  [Connected]\n    Containers  [Deployed]"), tree);
    }
    // all at once, each with its engine's images
    assertTrue(host(ourProject, "services").split("busybox:latest  \\[Image]", -1).length > kinds.length);
  }

  @Test
  void anEmptyUrlIsRefusedAndNothingIsAddedOrApplied() throws Exception {
    // Comparing the manager's count before and after shows that a refused screen adds no server at
    // all.
    int before = RemoteServersManager.getInstance().getServers().size();
    assertTrue(add("").contains("[Docker] error: API URL required"));
    assertEquals(before, RemoteServersManager.getInstance().getServers().size());

    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    configuration.setApiUrl("tcp://kept");
    configuration.setCertificatesPath("/kept");
    // Here the screen is built directly on a configuration rather than through Add Server, so what
    // apply writes can be read back from it.
    DockerCloudConfigurable configurable = new DockerCloudConfigurable(configuration);
    Component screen = configurable.createComponent();
    // The finds below pick fields by their stored values, so those values must already be on
    // screen.
    configurable.reset();
    find(screen, JTextField.class, field -> "tcp://kept".equals(field.getText())).setText("");
    find(screen, JTextField.class, field -> "/kept".equals(field.getText())).setText("/changed");
    // An empty URL makes apply throw, and the certificate path changed on screen must not reach
    // the configuration.
    assertThrows(ConfigurationException.class, configurable::apply);
    assertEquals("/kept", configuration.getCertificatesPath());
  }

  @Test
  void theMachineExecutableIsCheckedAndSaved() throws Exception {
    // After five skipped fields come "press" and a path: a path that does not exist makes the
    // check print the process error, while the real one prints its version line and is saved in
    // DockerMachineSettings.
    String out = add("-", "-", "-", "-", "-", "press", "/no/such/docker-machine");
    assertTrue(out.contains("Cannot run program \"/no/such/docker-machine\""), out);
    out = add("-", "-", "-", "-", "-", "press", DOCKER_MACHINE);
    assertTrue(out.contains("docker-machine version 0.0.0, build stand-in"), out);
    assertEquals(DOCKER_MACHINE, DockerMachineSettings.getInstance().getDockerMachinePath());
  }

  @Test
  void aRunningMachineIsImportedAndConnectsOverTls() {
    // Past the executable, two more fields are skipped and the entry "<ID>-up (Running)" is chosen
    // from the machine list.
    String out = add("-", "-", "-", "-", "-", "press", DOCKER_MACHINE, "-", "-", ID + "-up (Running)");
    DockerCloudConfiguration configuration = lastConfiguration();
    assertEquals(ID + "-up", configuration.getMachine(), out);
    assertEquals(System.getenv("DOCKER_TLS_HOST"), configuration.getApiUrl());
    // The certificates path is the machine's own folder, where setup put the pem files.
    assertEquals(Path.of(System.getenv("MACHINE_STORAGE_PATH"), "machines", ID + "-up").toString(), configuration.getCertificatesPath());
    assertTrue(connectLast().contains(ourAdded.get(ourAdded.size() - 1).getName() + "  [Connected]\n    Containers"));
  }

  @Test
  void aStoppedMachineAndAFailedCommandTellWhatFailed() {
    DockerMachine machine = DockerMachine.getDockerMachine(DOCKER_MACHINE);
    DockerMachineNotStartedException stopped =
      assertThrows(DockerMachineNotStartedException.class, () -> machine.getDockerConnectionInfo(ID + "-down"));
    assertEquals(ID + "-down", stopped.getMachineName());
    assertEquals(1, stopped.getExitCode());
    assertEquals("Error checking TLS connection: Host is not running", stopped.getMessage());
    // its fix starts the machine
    DockerMachineSettings.getInstance().setDockerMachinePath(DOCKER_MACHINE);
    stopped.apply();
    assertEquals(System.getenv("DOCKER_TLS_HOST"), machine.getDockerConnectionInfo(ID + "-down").getApiUrl());
    // An unknown machine fails with the plain command exception rather than the not-started
    // subtype, and its stderr carries the error text.
    DockerMachineCommandException unknown = assertThrows(DockerMachineCommandException.class, () -> machine.status(ID + "-none"));
    assertFalse(unknown instanceof DockerMachineNotStartedException);
    assertEquals("Host does not exist: \"" + ID + "-none\"", unknown.getStderr().trim());
  }

  @Test
  void aStoredMachineCountsUntilTheListHasItAndNoneIsSavedUnchecked() throws Exception {
    DockerMachineSettings.getInstance().setDockerMachinePath(DOCKER_MACHINE);
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    // as the screen saves it
    configuration.setApiUrl(System.getenv("DOCKER_TLS_HOST"));
    configuration.setCertificatesPath("");
    configuration.setComposeExecPath("");
    configuration.setMachine(ID + "-up");
    DockerCloudConfigurable configurable = new DockerCloudConfigurable(configuration);
    Component screen = configurable.createComponent();
    configurable.reset();
    // the list loads in the background; till then the stored machine stands for the choice
    assertFalse(configurable.isModified());
    // Clicking the import checkbox toggles it, and applying then leaves no machine stored.
    find(screen, AbstractButton.class, box -> "Import credentials from Docker Machine".equals(box.getText())).doClick();
    configurable.apply();
    assertNull(configuration.getMachine());
  }

  @Test
  void detectFindsTheExecutableOnThePathOrSaysItIsAbsent() throws Exception {
    // Two PATH values: the executable's folder placed ahead of the current PATH, and a folder that
    // does not exist.
    for (String path : new String[]{Path.of(DOCKER_MACHINE).getParent() + ":" + System.getenv("PATH"), "/nowhere"}) {
      // a host of its own, whose PATH is this one
      ProcessBuilder builder = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.intellij.host.HostMain",
                                                  ourProject.getBasePath(), "action RemoteServers.AddServer --answer Docker --answer - --answer - " +
                                                  "--answer - --answer - --answer - --answer press --answer - --answer - --answer press");
      // Only the child's environment changes; this JVM's PATH stays as it is.
      builder.environment().put("PATH", path);
      // stderr is merged so that the assertion message holds everything the child printed.
      Process process = builder.redirectErrorStream(true).start();
      String out = new String(process.getInputStream().readAllBytes());
      // waitFor returns false if the child is still running after 60 seconds, which fails the
      // test.
      assertTrue(process.waitFor(60, TimeUnit.SECONDS));
      // With the executable on PATH, Detect fills in the bare name docker-machine and its version
      // is printed; without it, Detect is shown disabled.
      assertTrue(path.equals("/nowhere") ? out.contains("(Detect, disabled)")
                                         : out.contains("Docker Machine executable: [docker-machine] (...) (Detect)\n  docker-machine version"), out);
    }
  }
}
