/*
 * Runs the create-container action on image nodes through the host and checks the run
 * configurations it makes and the containers on the engine. Setup commits a busybox container into
 * two images with different labels and deletes the container, so only the images stay and
 * `ancestor=` filters tell their containers apart. The action's popup lists the configurations
 * made for that image plus "Create...", and the answers pick an entry and confirm or cancel the
 * dialog. Containers appear some time after the action, so `containers` polls for them. Teardown
 * removes every container of each image before the image itself.
 */
package com.intellij.docker.action;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.execution.RunManager;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Creating a container from an image node, from the host's start, against the real engine.
 */
class CreateContainerActionTest {
  private static final String ID = "cc" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static Project ourProject;
  private static RemoteServer<DockerCloudConfiguration> ourServer;

  @BeforeAll
  static void setUp() throws Exception {
    // two images of their own made from busybox
    docker("create", "--name", ID, "busybox:latest");
    // The two labels make the images differ, so each gets its own id and its own containers under
    // `ancestor=`.
    docker("commit", "-c", "LABEL image=a", ID, ID + "-a:1");
    docker("commit", "-c", "LABEL image=b", ID, ID + "-b:1");
    docker("rm", ID);
    ourProject = new ProjectImpl(Files.createTempDirectory(ID));
    ourServer = connect(ourProject, ID);
  }

  @AfterAll
  static void tearDown() throws Exception {
    disconnect(ourProject, ourServer);
    for (String image : new String[]{ID + "-a:1", ID + "-b:1"}) {
      // A container's image cannot be removed while the container exists, so they go first; empty
      // output splits to one empty string, which is skipped.
      for (String id : docker("ps", "-aq", "--filter", "ancestor=" + image).split("\\s+")) {
        if (!id.isEmpty()) docker("rm", "-f", id);
      }
      docker("rmi", image);
    }
  }

  private static String action(Project project, String image, String... answers) {
    // Node path: server (named ID), Images group, image name; each answer is quoted as one
    // argument.
    StringBuilder line = new StringBuilder("action Docker.CreateContainer " + ID + "/Images/" + ID + image);
    for (String answer : answers) line.append(" --answer \"").append(answer).append('"');
    return host(project, line.toString());
  }

  /** The containers made from the image, once there are so many (or a minute is over). */
  private static String[] containers(String image, int count) throws Exception {
    String[] ids = {};
    // Polls up to 600 times with 100 ms sleeps, about a minute, until `count` ids are listed; on
    // timeout it returns the shorter list so the length assertion reports the shortfall.
    for (int i = 0; i < 600 && ids.length < count; i++, Thread.sleep(100)) {
      ids = docker("ps", "-aq", "--filter", "ancestor=" + ID + image).lines().toArray(String[]::new);
    }
    return ids;
  }

  @Test
  void createMakesAndRunsAConfigurationThatRunsAgainWhenChosen() throws Exception {
    action(ourProject, "-a:1", "Create...", "ok");
    DeployToServerRunConfiguration<?, ?> made =
      (DeployToServerRunConfiguration<?, ?>)RunManager.getInstance(ourProject).getSelectedConfiguration().getConfiguration();
    // The configuration stores the image's id from `inspect {{.Id}}`, not the tag it was created
    // from.
    assertEquals(docker("inspect", "-f", "{{.Id}}", ID + "-a:1"), ((DockerDeploymentConfiguration)made.getDeploymentConfiguration()).getImageTag());
    assertEquals(ID, made.getServerName());
    String[] first = containers("-a:1", 1);
    assertEquals(1, first.length);
    // The engine's container name starts with '/', so `substring(1)` drops it before looking for
    // it in the tree.
    assertTrue(host(ourProject, "services").contains(docker("inspect", "-f", "{{.Name}}", first[0]).substring(1)));

    // The popup lists the configuration above "Create..."; picking it runs it again, making a
    // second container without adding a configuration.
    assertTrue(action(ourProject, "-a:1", made.getName()).contains("  " + made.getName() + "\n  Create..."));
    assertEquals(2, containers("-a:1", 2).length);
    assertEquals(1, RunManager.getInstance(ourProject).getAllSettings().size());
  }

  @Test
  void popupListsOnlyTheConfigurationsOfThisImageAndCancelMakesNone() throws Exception {
    // A fresh project starts without run configurations, so the popup below shows only what this
    // test makes.
    Project project = new ProjectImpl(Files.createTempDirectory(ID));
    action(project, "-b:1", "Create...", "ok");
    assertEquals(1, containers("-b:1", 1).length);
    // For -b:1 the new configuration appears under its default name; for -a:1 only "Create..." is
    // offered in this project.
    assertTrue(action(project, "-b:1").contains("[Create container]\n  Docker Deployment\n  Create...\n"));
    assertTrue(action(project, "-a:1").contains("[Create container]\n  Create...\n"));

    String before = docker("ps", "-aq", "--filter", "ancestor=" + ID + "-a:1");
    action(project, "-a:1", "Create...", "cancel");
    host(project, "services");
    assertEquals(1, RunManager.getInstance(project).getAllSettings().size());
    // Cancelling must add neither a configuration nor a container of -a:1.
    assertEquals(before, docker("ps", "-aq", "--filter", "ancestor=" + ID + "-a:1"));
  }
}
