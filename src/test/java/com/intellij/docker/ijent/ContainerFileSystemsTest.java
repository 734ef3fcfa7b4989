/*
 * Turns on the eel registry key and starts one long-running busybox container with a writable bind
 * mount and two read-only ones. It then checks what the host's file command, plain java.nio calls
 * and the file chooser see through /docker-<short id> paths. Stopped containers come from stopped
 * and get started by opening a project in them, by the chooser or by the docker CLI.
 * DockerEelMachine and DockerEelDescriptor are driven directly through await to see which failures
 * are kept and for how long. Setup records the existing Docker servers so that cleanup removes
 * only those added since, along with every named container.
 */
package com.intellij.docker.ijent;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.platform.core.nio.fs.MultiRoutingFsPath;
import com.intellij.platform.eel.provider.EelProvider;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A container's files as /docker-<12-char id> paths (registry key open.docker.projects.using.eel on), through the JVM's
 * default file system, the host's multi-routing one; the file chooser's Docker tab.
 */
class ContainerFileSystemsTest {
  /**
   * Bound writable at /work; files written through /docker- paths under /work land here.
   */
  private static Path hostFolder;
  /**
   * Bound read-only at /ro, with its sub folder bound again, read-only, at /ro/sub.
   */
  private static Path readOnlyFolder;
  /**
   * First 12 characters of the id docker run prints, the length a /docker- path requires.
   */
  private static String running;
  private static Project project;
  /**
   * Servers present before the tests, so that removeContainers can tell which ones were added
   * meanwhile.
   */
  private static List<RemoteServer<DockerCloudConfiguration>> servers;

  @BeforeAll
  static void containers() throws Exception {
    // Set before any project or path is made, so every /docker- path in the class is resolved with
    // the key on.
    System.setProperty("open.docker.projects.using.eel", "true");
    project = new ProjectImpl(Files.createTempDirectory("cfs"));
    servers = RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance());
    hostFolder = Files.createTempDirectory("cfs-work");
    readOnlyFolder = Files.createTempDirectory("cfs-ro");
    Files.writeString(readOnlyFolder.resolve("r.txt"), "read only\n");
    Files.createDirectories(readOnlyFolder.resolve("sub"));
    Files.writeString(hostFolder.resolve("w.txt"), "writable\n");
    // The container's command writes /app/Dockerfile, a file that exists only inside the
    // container, then sleeps to keep it running.
    running = docker("run", "-d", "--name", "cfs-running", "--mount", "type=bind,source=" + hostFolder + ",target=/work",
                     "--mount", "type=bind,source=" + readOnlyFolder + ",target=/ro,readonly",
                     "--mount", "type=bind,source=" + readOnlyFolder.resolve("sub") + ",target=/ro/sub,readonly", "busybox",
                     "sh", "-c", "mkdir /app && echo 'FROM busybox' > /app/Dockerfile && sleep 3600").substring(0, 12);
  }

  @AfterAll
  static void removeContainers() throws Exception {
    // Removes by name every container any test may have made, whichever tests ran.
    docker("rm", "-f", "cfs-running", "cfs-stopped", "cfs-opened", "cfs-chosen", "cfs-started");
    // the connection to the local engine a machine added
    for (RemoteServer<DockerCloudConfiguration> server : RemoteServersManager.getInstance().getServers(DockerCloudType.getInstance())) {
      if (!servers.contains(server)) RemoteServersManager.getInstance().removeServer(server);
    }
    System.clearProperty("open.docker.projects.using.eel");
  }

  /**
   * docker create does not start the container, so /proj/hello.txt exists only once something
   * starts it.
   */
  private static String stopped(String name) throws Exception {
    return docker("create", "--name", name, "busybox", "sh", "-c", "mkdir -p /proj && echo hello > /proj/hello.txt; sleep 3600")
      .substring(0, 12);
  }

  /**
   * Runs a suspend function from Java: the function receives runBlocking's continuation, and its
   * result or exception comes back to the caller.
   */
  private static Object await(kotlin.jvm.functions.Function1<kotlin.coroutines.Continuation<? super Object>, Object> call) throws Exception {
    return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
  }

  @Test
  void aContainersFilesOpenByTheirDockerPaths() throws Exception {
    String stopped = stopped("cfs-stopped");
    String out = host(project, "file /docker-" + running + "/app/Dockerfile");
    // The environment line names the container and the in-container path, and the tokens show the
    // file is lexed as a Dockerfile.
    assertTrue(out.contains("environment: Docker: " + running + " /app/Dockerfile") && out.contains("1:1 FROM 'FROM' DOCKER_KEYWORD"), out);
    // a read-only bind mount shows the host folder it is
    out = host(project, "file /docker-" + running + "/ro/r.txt");
    // The first line gives the path, the mount point, the host folder and the read-only flag; the
    // file's contents follow.
    assertTrue(out.contains("/ro/r.txt, mount /ro -> " + readOnlyFolder + " (read-only)\nread only"), out);
    // the first mount that holds the path wins; a writable mount, which gives no read-only flag, shows its host folder too
    Files.writeString(readOnlyFolder.resolve("sub/s.txt"), "sub\n");
    assertTrue(host(project, "file /docker-" + running + "/ro/sub/s.txt").contains("/ro/sub/s.txt, mount /ro -> " + readOnlyFolder + " (read-only)"));
    assertTrue(host(project, "file /docker-" + running + "/work/w.txt").contains("/work/w.txt, mount /work -> " + hostFolder + "\nwritable"));
    // A stopped container is reported as not running rather than being started, an unknown id as
    // not found, and a directory as unreadable.
    assertTrue(host(project, "file /docker-" + stopped + "/proj/hello.txt").contains("error: Container is not running"));
    assertTrue(host(project, "file /docker-0123456789ab/etc/hostname").contains("error: Cannot find container with id: 0123456789ab"));
    assertTrue(host(project, "file /docker-" + running + "/app").contains("error: Cannot read /app"));
    // a path whose id is not 12 characters long is no container's
    assertTrue(host(project, "file /docker-" + running.substring(0, 11) + "/app/Dockerfile").contains("error: /docker-"));
  }

  @Test
  void aProjectOpenedInAStoppedContainerStartsIt() throws Exception {
    String stopped = stopped("cfs-opened");
    // Opening a project at a path inside the stopped container starts it, as inspect then
    // confirms.
    Project opened = ProjectImpl.open(Path.of("/docker-" + stopped + "/proj"));
    assertEquals("true", docker("inspect", "-f", "{{.State.Running}}", "cfs-opened"));
    // The relative name resolves against the project's folder inside the container.
    assertTrue(host(opened, "file hello.txt").contains("environment: Docker: " + stopped + " /proj/hello.txt\nhello\n"));
  }

  @Test
  void writableBindMountsAreTheHostFolderAndOtherPathsTheContainers() throws Exception {
    // Path.of goes through the JVM's default file system, which routes /docker- paths to the
    // container.
    Path app = Path.of("/docker-" + running + "/app");
    assertEquals("FROM busybox\n", Files.readString(app.resolve("Dockerfile")));
    Path mounted = Path.of("/docker-" + running + "/work/new.txt");
    // A path under the writable mount delegates straight to the host file, so the write below
    // appears in hostFolder.
    assertEquals(hostFolder.resolve("new.txt").toString(), ((MultiRoutingFsPath)mounted).getInitialDelegate().toString());
    Files.writeString(mounted, "on the host");
    assertEquals("on the host", Files.readString(hostFolder.resolve("new.txt")));
    // Outside any mount, a write goes into the container itself, where docker exec sees it.
    Files.writeString(app.resolve("new.txt"), "in the container");
    assertEquals("in the container", docker("exec", "cfs-running", "cat", "/app/new.txt"));
    try (Stream<Path> names = Files.list(app)) {
      assertEquals(List.of("Dockerfile", "new.txt"), names.map(path -> path.getFileName().toString()).sorted().toList());
    }
    // The root of such a path is /docker-<id>, not /.
    assertEquals(Path.of("/docker-" + running), app.getRoot());
  }

  @Test
  void aMachineKeepsWhatItDidNotFindAndWaitsThreeSecondsAfterAFailedConnection() throws Exception {
    // A 16-character id that no container has; it is shortened to 12 characters.
    DockerEelMachine unknown = new DockerEelMachine(new ShortedContainerId("0123456789abcdef"));
    IOException notFound = assertThrows(IOException.class, () -> await(unknown::computeContainer));
    // The second call throws the very same exception object, so a not-found result is kept instead
    // of being looked up again.
    assertSame(notFound, assertThrows(IOException.class, () -> await(unknown::computeContainer)));
    // the IDE keeps a machine by its internal name
    for (EelProvider provider : EelProvider.EP_NAME.getExtensionList()) {
      // Each provider that gives the machine a name maps that name back to an equal machine.
      if (provider.getInternalName(unknown) != null) assertEquals(unknown, provider.getEelMachineByInternalName(provider.getInternalName(unknown)));
    }
    // The first provider's name is "Docker-" followed by the first 12 characters of the id.
    assertEquals("Docker-0123456789ab", EelProvider.EP_NAME.getExtensionList().get(0).getInternalName(unknown));

    // a container it found stopped is reached once the docker CLI started it
    DockerEelDescriptor descriptor = new DockerEelDescriptor(stopped("cfs-started"));
    // Unlike not-found, "not running" is not kept: once the CLI starts the container, the same
    // descriptor reaches it.
    IOException stopped = assertThrows(IOException.class, () -> await(c -> descriptor.getMachine().toEelApi(descriptor, c)));
    assertEquals("Container is not running", stopped.getMessage());
    docker("start", "cfs-started");
    assertNotNull(await(c -> descriptor.getMachine().toEelApi(descriptor, c)));

    // The assertions below expect every connection attempt to this server to fail.
    RemoteServer<DockerCloudConfiguration> dead = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), "cfs-dead");
    dead.getConfiguration().setApiUrl("tcp://127.0.0.1:9");
    RemoteServersManager.getInstance().addServer(dead);
    try {
      // the machine of a descriptor made for a container found on a server looks on that server alone
      DockerEelMachine machine = new DockerEelDescriptor(new ShortedContainerId(running), null, dead).getMachine();
      // The first failure carries the connection error as its cause.
      IOException failed = assertThrows(IOException.class, () -> await(machine::computeContainer));
      assertEquals("Cannot connect to docker server.", failed.getMessage());
      assertNotNull(failed.getCause());
      // within 3 s no connection is tried
      assertNull(assertThrows(IOException.class, () -> await(machine::computeContainer)).getCause());
      // Waiting past the 3 s window makes the next call try to connect again, so the cause
      // returns.
      Thread.sleep(3100);
      assertNotNull(assertThrows(IOException.class, () -> await(machine::computeContainer)).getCause());
    }
    finally {
      // Runs even when an assertion fails, so the unreachable server does not stay registered.
      RemoteServersManager.getInstance().removeServer(dead);
    }
  }

  @Test
  void theChoosersDockerTabListsTheContainersOfAllServersAndStartsOneChosen() throws Exception {
    String stopped = stopped("cfs-chosen");
    // The unreachable server stays registered while listing, to show that the Docker tab skips it.
    RemoteServer<DockerCloudConfiguration> dead = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), "cfs-dead");
    dead.getConfiguration().setApiUrl("tcp://127.0.0.1:9");
    RemoteServersManager.getInstance().addServer(dead);
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), "cfs");
    // A second server reaches the engine at DOCKER_HOST, so its containers appear in the Docker
    // tab.
    server.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
    RemoteServersManager.getInstance().addServer(server);
    try {
      // the server that can't be reached is skipped
      String out = host(project, "chooser --answer Docker");
      // Listing a stopped container does not start it, as the file command just below confirms.
      assertTrue(out.contains("tabs: Local | Docker") && out.contains("  cfs-chosen  /docker-" + stopped + "  ["), out);
      assertTrue(host(project, "file /docker-" + stopped + "/proj/hello.txt").contains("error: Container is not running"));
      // Each --answer picks the next choice in turn: the Docker tab, the container, then the
      // folder. Choosing starts the container and mounts its root.
      out = host(project, "chooser --answer Docker --answer cfs-chosen --answer /proj");
      assertTrue(out.contains("root cfs-chosen: /docker-" + stopped + " [Mounted]\n  hello.txt\n"), out);
      assertEquals("true", docker("inspect", "-f", "{{.State.Running}}", "cfs-chosen"));
      assertTrue(host(project, "file /docker-" + stopped + "/proj/hello.txt").contains("/proj/hello.txt\nhello\n"));
      // a container whose root is open shows once, as a root
      out = host(project, "chooser --answer Docker");
      // Splitting on the entry with limit -1 and subtracting one counts how often the entry
      // occurs.
      assertEquals(1, out.split("  cfs-chosen  ", -1).length - 1, out);
      assertTrue(out.contains("  cfs-chosen  /docker-" + stopped + "  [Mounted]"), out);
    }
    finally {
      RemoteServersManager.getInstance().removeServer(dead);
      RemoteServersManager.getInstance().removeServer(server);
    }
  }
}
