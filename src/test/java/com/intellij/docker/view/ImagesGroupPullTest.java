/*
 * Seeds the registry at localhost:5000 with two busybox copies under a repository named for this
 * run, then drives the host by text commands and checks what it prints. Both tests share one
 * project and one connection, opened once before them and closed once after.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pulls from the Images group's details (the pull panel's field and its Ctrl+Enter), from the host's start, through the
 * real engine and the local registry.
 */
class ImagesGroupPullTest {
  /**
   * Long.toHexString gives lowercase hex, so the name stays lowercase as Docker repository names
   * must, and it differs from run to run.
   */
  private static final String ID = "ip" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String REPO = "localhost:5000/" + ID;
  private static Project ourProject;
  private static RemoteServer<DockerCloudConfiguration> ourServer;

  @BeforeAll
  static void pushImages() throws Exception {
    for (String tag : new String[]{REPO + "/app:1", REPO + "/web:latest"}) {
      docker("tag", "busybox:latest", tag);
      docker("push", tag);
      // Removing the local tag after the push makes the later pulls download, so the daemon prints
      // "Downloaded newer image".
      docker("rmi", tag);
    }
    ourProject = new ProjectImpl(Files.createTempDirectory(ID));
    ourServer = connect(ourProject, ID);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    disconnect(ourProject, ourServer);
    docker("rmi", REPO + "/app:1", REPO + "/web:latest");
  }

  @Test
  void queuedPullsRunInTurnSkipInvalidOnesAndShowInTheTree() throws Exception {
    String web = "Status: Downloaded newer image for " + REPO + "/web:latest";
    // Bad//Name, with capitals and an empty path part, is not a valid reference; it sits between
    // the two good ones.
    String out = hostUntil(ourProject, "click " + ID + "/Images Images \"ctrl ENTER\" --answer \"" + REPO + "/app:1 Bad//Name " + REPO + "/web\"", 30, web);
    int app = out.indexOf("Status: Downloaded newer image for " + REPO + "/app:1");
    int bad = out.indexOf("[Pull Log] Invalid image reference: Bad//Name");
    int webPull = out.indexOf("[Pull Log] docker pull " + REPO + "/web\n[Pull Log] No tag given, using the default tag latest");
    // Output positions must rise in this order; web has no tag, so its pull notes the default tag
    // latest and the final status names web:latest.
    assertTrue(out.indexOf("[Pull Log] docker pull " + REPO + "/app:1") < app && app < bad && bad < webPull && webPull < out.indexOf(web), out);
    String tree = host(ourProject, "services");
    assertTrue(tree.contains(REPO + "/app:1") && tree.contains(REPO + "/web:latest"), tree);
  }

  @Test
  void aPullThatFailsAfterItsStartPrintsTheDaemonsError() throws Exception {
    String out = hostUntil(ourProject, "click " + ID + "/Images Images Pull --answer " + REPO + "/nosuch:1", 30, "manifest unknown");
    assertTrue(out.contains("[Pull Log] Error response from daemon:") && out.contains("manifest unknown"), out);
  }
}
