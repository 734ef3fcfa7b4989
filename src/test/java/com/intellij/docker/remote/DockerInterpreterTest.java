/*
 * Tests the Docker interpreter dialog against the engine at DOCKER_HOST. Setup commits two images
 * from one busybox container, one labelled as an app and one with the helper label, and registers
 * two Docker servers. One server points at DOCKER_HOST and the other at a socket path. One test
 * picks the working server and checks the listing, the saved id and credentials, and the
 * empty-name error. The other picks the socket-path server and checks that a typed image name is
 * still saved after the listing error. Teardown removes both servers and both images.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.host.InterpreterDialog;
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
import static org.junit.jupiter.api.Assertions.*;

/**
 * A Docker interpreter added from the host's start (the new-interpreter dialog of the stand-in
 * language), against the real engine.
 */
class DockerInterpreterTest {
  private static final String ID = "ip" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static Project ourProject;
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  /**
   * This server points at a socket path the test never creates, which the test below expects to
   * fail with "Cannot connect to the Docker daemon".
   */
  private static RemoteServer<DockerCloudConfiguration> ourDown;

  @BeforeAll
  static void setUp() throws Exception {
    // an image of its own, and a helper image (labelled so) that the list leaves out
    docker("create", "--name", ID, "busybox:latest");
    docker("commit", "-c", "LABEL image=app", ID, ID + "-app:1");
    // The image with the helper label must be left out of the image list.
    docker("commit", "-c", "LABEL " + DockerUtil.JETBRAINS_HELPERS_LABEL + "=1", ID, ID + "-helper:1");
    docker("rm", ID);
    ourProject = new ProjectImpl(Files.createTempDirectory(ID));
    ourServer = server(ID, System.getenv("DOCKER_HOST"));
    ourDown = server(ID + "-down", "unix:///tmp/" + ID + "-none.sock");
  }

  /**
   * Creates a Docker server with the given API URL and registers it with the manager.
   */
  private static RemoteServer<DockerCloudConfiguration> server(String name, String url) {
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), name);
    server.getConfiguration().setApiUrl(url);
    RemoteServersManager.getInstance().addServer(server);
    return server;
  }

  @AfterAll
  static void tearDown() throws Exception {
    RemoteServersManager.getInstance().removeServer(ourServer);
    RemoteServersManager.getInstance().removeServer(ourDown);
    docker("rmi", ID + "-app:1", ID + "-helper:1");
  }

  @Test
  void dockerInterpreter() {
    // The answers pick the server ID and the image ID-app:1.
    String out = host(ourProject, "interpreter Docker --answer " + ID + " --answer " + ID + "-app:1");
    assertTrue(out.contains("  Server: <" + ID + ">\n  Image name: <" + ID + "-app:1>"), out);
    // The list must show the app image and busybox:latest but not the helper image.
    assertTrue(out.contains(ID + "-app:1") && out.contains("busybox:latest") && !out.contains(ID + "-helper"), out);
    assertTrue(out.contains("id: docker://" + ID + ":" + ID + "-app:1/\ndetails: Docker (" + ID + "-app:1 on " + ID + ")"), out);
    // The saved credentials hold the server name as account name, the image, and /opt/project as
    // the remote project path.
    assertTrue(out.contains("saved: <credentials account-name=\"" + ID + "\" image-name=\"" + ID + "-app:1\" remote-project-path=\"/opt/project\" />"), out);
    assertTrue(out.contains("loaded: id docker://" + ID + ":" + ID + "-app:1/, the same credentials"), out);
    // the saved SDK's Docker host, through its credentials' case
    assertEquals("127.0.0.1", DockerUtil.getDockerHost(InterpreterDialog.lastSdk));

    // An empty image name must stop the dialog with its validation error.
    assertTrue(host(ourProject, "interpreter Docker --answer " + ID + " --answer \"\"")
                 .contains("error: Docker image name is not specified"));
  }

  /** A failed listing leaves the image combo usable: the image typed is the one saved (slip S4). */
  @Test
  void imageTypedAfterFailedListing() {
    // The listing fails on the ID-down server, yet the typed image other-image:2 still goes into
    // the id.
    String out = host(ourProject, "interpreter Docker --answer " + ID + "-down --answer other-image:2");
    assertTrue(out.contains("[status] error: Cannot connect to the Docker daemon"), out);
    assertTrue(out.contains("id: docker://" + ID + "-down:other-image:2/"), out);
  }
}
