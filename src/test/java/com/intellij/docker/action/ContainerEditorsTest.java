/*
 * Drives the container details editors through the host's command interface and checks the result
 * on the real engine with the docker CLI. Setup starts a busybox container with one environment
 * variable and a binding of the temp directory, builds a project on that directory and connects a
 * Docker server named after a per-run prefix. Each test clicks through an editor and saves, then
 * compares what `docker inspect` reports with what the host shows. The first test works on the
 * container made in setup and renames it, which is why teardown removes both names; the other two
 * tests make and remove their own containers.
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

import java.nio.file.Path;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The editors of a container's details tabs, worked from the host's start: saving recreates the container with the
 * new settings; the editors' checks of a typed item.
 */
class ContainerEditorsTest {
  /**
   * Per-run prefix: "ce" plus the clock reading in hex, cut by the remainder so it stays short,
   * e.g. a remainder of 0xABC gives "ceabc"; every container and server name here starts with it.
   */
  private static final String ID = "ce" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String SERVER = "editors-" + ID;
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  private static Project ourProject;

  @BeforeAll
  static void connect(@TempDir Path dir) throws Exception {
    // FOO=bar lets the first test check that an old variable survives next to the new one after
    // the container is recreated.
    docker("run", "-d", "--name", ID + "-env", "-e", "FOO=bar", "-v", dir + ":/data", "busybox:latest", "sleep", "600");
    ourProject = new ProjectImpl(dir);
    ourServer = TestDocker.connect(ourProject, SERVER);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    TestDocker.disconnect(ourProject, ourServer);
    // The first test renames the container from ID-env to ID-renamed, so both names are listed.
    docker("rm", "-f", ID + "-env", ID + "-renamed");
  }

  /**
   * Path of a container node in the Services tree: server, Containers group, name, all wrapped in
   * quotes so the host command reads it as one argument.
   */
  private static String node(String name) {
    return "\"" + SERVER + "/Containers/" + name + "\"";
  }

  @Test
  void savingTheEnvironmentRecreatesTheContainerAndTheNameRenamesIt() throws Exception {
    // The engine's id before the edit; a different id after saving shows the container was
    // recreated, not changed in place.
    String before = docker("inspect", "--format", "{{.Id}}", ID + "-env");
    host(ourProject, "click " + node(ID + "-env") + " \"Environment variables\" Add --answer NEW --answer value1 --then Save");
    String env = docker("inspect", "--format", "{{.Id}} {{json .Config.Env}}", ID + "-env");
    // The id is the first word of the "{{.Id}} {{json .Config.Env}}" output, cut at the first
    // space.
    assertNotEquals(before, env.substring(0, env.indexOf(' ')));
    assertTrue(env.contains("\"FOO=bar\"") && env.contains("\"NEW=value1\""), env);
    assertTrue(host(ourProject, "show " + node(ID + "-env") + " \"Environment variables\"").contains("NEW | value1"));

    // The answer to the Save prompt is the new name; from here on only ID-renamed exists, so the
    // inspect call uses it.
    host(ourProject, "click " + node(ID + "-env") + " Properties Save --answer " + ID + "-renamed");
    assertTrue(docker("inspect", "--format", "{{.Name}} {{json .Config.Env}}", ID + "-renamed").contains("NEW=value1"));
    String tree = host(ourProject, "services");
    // A container line in the tree is the name, two spaces and a bracketed status, so no "ID-env
    // [" means the node with the old name is gone.
    assertTrue(tree.contains(ID + "-renamed") && !tree.contains(ID + "-env  ["), tree);
  }

  @Test
  void publishingAllPortsAndAddingAVolumeBindingRecreateTheContainerWithThem(@TempDir Path more) throws Exception {
    // A host port taken from the clock so runs seldom collide, e.g. a remainder of 1234 gives
    // 21234.
    int port = 20000 + (int)(System.nanoTime() % 9000);
    docker("run", "-d", "--name", ID + "-ports", "-p", port + ":80", "busybox:latest", "sleep", "600");
    try {
      host(ourProject, "click " + node(ID + "-ports") + " \"Port Bindings\" \"Publish all ports\" --then Save");
      host(ourProject, "click " + node(ID + "-ports") + " \"Volume Bindings\" Add --answer /more --answer \"" + more + "\" --then Save");
      String settings = docker("inspect", "--format", "{{.HostConfig.PublishAllPorts}} {{json .HostConfig.Binds}} {{json .HostConfig.PortBindings}}", ID + "-ports");
      // All three settings must hold at once: publish-all is on, the new bind carries the rw mode,
      // and the fixed binding from `docker run` is still there after recreation.
      assertTrue(settings.startsWith("true ") && settings.contains(more + ":/more:rw") && settings.contains("\"HostPort\":\"" + port + "\""), settings);
      String shown = host(ourProject, "show " + node(ID + "-ports") + " \"Port Bindings\"");
      assertTrue(shown.contains("[x] Publish all ports"), shown);
    }
    finally {
      docker("rm", "-f", ID + "-ports");
    }
  }

  @Test
  void anItemWithoutNameOrWithAPortThatIsNoNumberIsRefused() throws Exception {
    docker("run", "-d", "--name", ID + "-checks", "busybox:latest", "sleep", "600");
    try {
      // An empty name with value x must be refused with the named dialog.
      String noName = host(ourProject, "click " + node(ID + "-checks") + " \"Environment variables\" Add --answer \"\" --answer x");
      assertTrue(noName.contains("[Environment variable] Name required"), noName);
      // Each refused edit is cancelled before the next editor is opened on the same node.
      host(ourProject, "click " + node(ID + "-checks") + " \"Environment variables\" Cancel");
      String badPort = host(ourProject, "click " + node(ID + "-checks") + " \"Port Bindings\" Add --answer abc --answer \"\" --answer 1");
      assertTrue(badPort.contains("[Port binding] A port is a number"), badPort);
      host(ourProject, "click " + node(ID + "-checks") + " \"Port Bindings\" Cancel");
      String empty = host(ourProject, "click " + node(ID + "-checks") + " Properties Save --answer \"\"");
      assertTrue(empty.contains("[Invalid Container Name] Empty container name is not allowed"), empty);
      // No "x" in the environment shows the refused row never reached the engine.
      assertFalse(docker("inspect", "--format", "{{json .Config.Env}}", ID + "-checks").contains("x"));
    }
    finally {
      docker("rm", "-f", ID + "-checks");
    }
  }
}
