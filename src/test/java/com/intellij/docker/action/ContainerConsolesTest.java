/*
 * Before all tests it starts three busybox containers named after a per-run ID and connects a
 * server named SERVER to the engine; afterwards it removes both. The "-loop" container prints a
 * numbered line each second, "-stdin" runs sh with stdin open, and "-env" carries an environment
 * variable, a published port and a bind mount of the temp folder that is also the project base.
 * Tests address the containers through node() paths in the Services tree and mostly use hostUntil,
 * since logs and console output arrive on other threads after the command returns.
 */
package com.intellij.docker.action;

import com.intellij.docker.TestDocker;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.exec.ExecCommand;
import com.intellij.docker.exec.ExecCommandManager;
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
import static com.intellij.docker.TestDocker.hostUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A container's log, inspection and processes; attach and exec with typed input; the details tabs of a container:
 * from the host's start, on container nodes of the Services tree, against the real engine.
 */
class ContainerConsolesTest {
  private static final String ID = "cc" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String SERVER = "consoles-" + ID;
  /**
   * 20000 plus nanoTime's remainder by 9000, e.g. a remainder of 1234 gives host port 21234.
   */
  private static final int PORT = 20000 + (int)(System.nanoTime() % 9000);
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  private static Project ourProject;

  @BeforeAll
  static void connect(@TempDir Path dir) throws Exception {
    // Prints line-1, line-2 and so on once a second; the trap lets the shell exit with 0 on TERM.
    docker("run", "-d", "--name", ID + "-loop", "busybox:latest", "sh", "-c",
           "trap 'exit 0' TERM; i=0; while true; do i=$((i+1)); echo line-$i; sleep 1; done");
    // -i keeps stdin open, so sh waits for the input that the attach test types.
    docker("run", "-di", "--name", ID + "-stdin", "busybox:latest", "sh");
    docker("run", "-d", "--name", ID + "-env", "-e", "FOO=bar", "-p", PORT + ":80", "-v", dir + ":/data",
           "busybox:latest", "sleep", "600");
    // The temp folder is both the project base and the source of /data, so Volume Bindings shows
    // the base path.
    ourProject = new ProjectImpl(dir);
    ourServer = TestDocker.connect(ourProject, SERVER);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    // The server is disconnected before its containers are force-removed.
    TestDocker.disconnect(ourProject, ourServer);
    docker("rm", "-f", ID + "-loop", ID + "-stdin", ID + "-env");
  }

  private static String node(String name) {
    // A Services tree path such as "consoles-ccab12/Containers/ccab12-loop", quoted so it stays
    // one argument.
    return "\"" + SERVER + "/Containers/" + name + "\"";
  }

  @Test
  void theLogFollowsAndInspectionAndProcessesArePrinted() throws Exception {
    // Waiting for line-3 takes about three seconds of the loop's output.
    String shown = hostUntil(ourProject, "show " + node(ID + "-loop"), 20, "[Log] line-3");
    assertTrue(shown.contains("tabs: Log | Properties | Environment variables | Port Bindings | Volume Bindings | Files"), shown);
    assertTrue(shown.contains("[Log] line-1") && shown.contains("[Log] line-3"), shown);

    String inspected = hostUntil(ourProject, "action Docker.InspectContainer " + node(ID + "-loop"), 20, "\"Name\" : \"/" + ID + "-loop\"");
    assertTrue(inspected.contains("[Inspection]   \"Name\" : \"/" + ID + "-loop\""), inspected);

    String processes = hostUntil(ourProject, "action Docker.ShowContainerProcesses " + node(ID + "-loop"), 20, "echo line-$i");
    assertTrue(processes.contains("[Processes]") && processes.contains("\"Titles\" : [ \"UID\", \"PID\""), processes);
    // indexOf equal to lastIndexOf means the text occurs at most once, so the processes and the
    // inspection are each printed a single time.
    assertTrue(processes.indexOf("\"Titles\"") == processes.lastIndexOf("\"Titles\""), processes);
    assertTrue(inspected.indexOf("\"HostConfig\"") == inspected.lastIndexOf("\"HostConfig\""), inspected);
  }

  @Test
  void anAttachedConsoleTakesTypedInputAndIsOpenOnce() throws Exception {
    // The container's shell computes $((6*7)), so "attached-42" shows the typed line ran there
    // rather than being echoed back.
    String attached = hostUntil(ourProject, "action Docker.AttachToContainer " + node(ID + "-stdin") + " --answer \"echo attached-$((6*7))\"",
                                20, "[Attached Console] attached-42");
    assertTrue(attached.contains("[Attached Console] attached-42"), attached);
    // A second attach while the first console is open is refused.
    assertTrue(host(ourProject, "action Docker.AttachToContainer " + node(ID + "-stdin")).contains("is not enabled here"));
  }

  @Test
  void execRunsACommandWithTypedInputAndRemembersItForTheImage() throws Exception {
    String command = "sed s/^/got-/";
    // Picks "Create...", types the sed command, then sends two input lines; sed prefixes each with
    // "got-".
    String ran = hostUntil(ourProject, "action Docker.ExecInContainer " + node(ID + "-loop") +
                                       " --answer Create... --answer \"" + command + "\" --answer hello --answer world", 20, "got-hello");
    assertTrue(ran.contains("[Exec] Command:") && ran.contains("[Exec: " + command + "] got-hello"), ran);

    // Commands are remembered per image ID, read here through docker inspect.
    String imageId = docker("inspect", "--format", "{{.Image}}", ID + "-loop");
    assertTrue(ExecCommandManager.getInstance(ourProject).getImageCommands(imageId).stream().map(ExecCommand::getCommand)
                 .anyMatch(command::equals));
    // the next exec on a container of the same image offers it
    String again = hostUntil(ourProject, "action Docker.ExecInContainer " + node(ID + "-env") + " --answer \"" + command + "\" --answer again --answer more",
                             20, "got-again");
    // -env runs the same busybox image, so the command list offers the remembered sed command
    // ahead of "Create...".
    assertTrue(again.contains("[Run command in container]\n  " + command + "\n  Create..."), again);
    assertTrue(again.contains("got-again"), again);
  }

  @Test
  void anEmptyExecCommandIsTheEnginesError() {
    // The error notification is printed on System.err, so that stream is captured instead and
    // restored in finally.
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      host(ourProject, "action Docker.ExecInContainer " + node(ID + "-loop") + " --answer Create... --answer \"\"");
    }
    finally {
      System.setErr(err);
    }
    String reported = buffer.toString(StandardCharsets.UTF_8);
    assertTrue(reported.contains("[notification Error] Docker: ") && reported.contains("No exec command specified"), reported);
  }

  @Test
  void theDetailsTabsShowTheContainersSettings() throws Exception {
    String properties = hostUntil(ourProject, "show " + node(ID + "-env") + " Properties", 20, "Container names");
    assertTrue(properties.contains("Container names | /" + ID + "-env"), properties);
    String env = host(ourProject, "show " + node(ID + "-env") + " \"Environment variables\"");
    assertTrue(env.contains("table: Name | Value") && env.contains("FOO | bar"), env);
    String ports = host(ourProject, "show " + node(ID + "-env") + " \"Port Bindings\"");
    // The row lists container port 80, tcp, a null field and the host port; the publish-all
    // checkbox is unchecked.
    assertTrue(ports.contains("80 | tcp | null | " + PORT) && ports.contains("[ ] Publish all ports"), ports);
    String volumes = host(ourProject, "show " + node(ID + "-env") + " \"Volume Bindings\"");
    // Each volume row gives the container path, the host path and then false.
    assertTrue(volumes.contains("/data | " + ourProject.getBasePath() + " | false"), volumes);
  }
}
