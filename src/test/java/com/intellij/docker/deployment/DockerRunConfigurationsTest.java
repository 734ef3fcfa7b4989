/*
 * Drives the host against a real Docker engine to test Docker run configurations end to end. Each
 * test builds a project folder from path and text pairs, then opens it while capturing standard
 * error to read the notification balloons. It then sends host commands: clicking a balloon's link
 * with answers for the edit dialog, moving files, running a configuration, or showing a service
 * node's tabs. Results are checked through the project's RunManager and by querying the engine
 * with the docker command. Names and labels carry the per-run ID, so the cleanup after all tests
 * can find and remove the containers and images made here.
 */
package com.intellij.docker.deployment;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerRunConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Docker run configurations from the host's start against the real engine: a found Dockerfile offered, its
 * configuration edited, built and run; configurations following renamed and moved files.
 */
class DockerRunConfigurationsTest {
  /**
   * The prefix of the folders, images, containers and label values made here; the hex suffix taken
   * from the clock keeps separate runs apart.
   */
  private static final String ID = "rc" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  /**
   * A single server connection shared by all tests, made in setUp and closed in tearDown before
   * the engine cleanup.
   */
  private static Project ourServerProject;
  private static RemoteServer<DockerCloudConfiguration> ourServer;

  @BeforeAll
  static void setUp() throws Exception {
    ourServerProject = new ProjectImpl(Files.createTempDirectory(ID));
    ourServer = connect(ourServerProject, ID);
  }

  @AfterAll
  static void tearDown() throws Exception {
    disconnect(ourServerProject, ourServer);
    // An empty ps output splits into one empty string, hence the check before each removal.
    for (String id : docker("ps", "-aq", "--filter", "name=" + ID).split("\\s+")) {
      if (!id.isEmpty()) docker("rm", "-f", id);
    }
    // the container of a build's failed step, which the engine keeps, and the untagged image of the step before
    for (String id : docker("ps", "-aq", "--filter", "label=rc=" + ID).split("\\s+")) {
      if (!id.isEmpty()) docker("rm", "-f", id);
    }
    for (String id : docker("images", "-aq", "--filter", "label=rc=" + ID).split("\\s+")) {
      if (!id.isEmpty()) docker("rmi", id);
    }
    // Images whose repository starts with the ID, meaning the tests' builds, are removed by
    // repository:tag once their containers are gone.
    for (String image : docker("images", "--format", "{{.Repository}}:{{.Tag}}", "--filter", "reference=" + ID + "*").split("\\s+")) {
      if (!image.isEmpty()) docker("rmi", image);
    }
  }

  /** A project folder with these files (path, text; a path ending in '/' is a folder). */
  private static Path folder(String... files) throws Exception {
    Path base = Files.createTempDirectory(ID);
    // Entries come in pairs of path and text, so the index moves by two. A folder entry's text is
    // ignored and may be null.
    for (int i = 0; i < files.length; i += 2) {
      Path path = base.resolve(files[i]);
      if (files[i].endsWith("/")) Files.createDirectories(path);
      else {
        // Parent folders are created first, so a nested path such as app/Dockerfile needs no
        // folder entry of its own.
        Files.createDirectories(path.getParent());
        Files.writeString(path, files[i + 1]);
      }
    }
    return base;
  }

  /** Opens the project as the host does; what its startup printed to standard error (the balloons). */
  private static String open(Path base, Project[] opened) {
    // Standard error goes to a buffer only while the project opens, and the finally block restores
    // it even if opening throws.
    PrintStream err = System.err;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      // The project is passed out through the one-element array, because the return value is the
      // captured text.
      opened[0] = ProjectImpl.open(base);
    }
    finally {
      System.setErr(err);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }

  private static DockerDeploymentConfiguration deployment(Project project) {
    // Reads the selected configuration, which must be a deploy-to-server run configuration; tests
    // call this after a dialog has created one.
    RunnerAndConfigurationSettings settings = RunManager.getInstance(project).getSelectedConfiguration();
    return (DockerDeploymentConfiguration)((DeployToServerRunConfiguration<?, ?>)settings.getConfiguration()).getDeploymentConfiguration();
  }

  /** Once the container is there (a minute at most). */
  private static String inspect(String container, String format) throws Exception {
    // Polls every 100 ms, up to 600 times, matching the container by id or by exact name. After
    // that, inspect runs anyway and fails if the container never appeared.
    for (int i = 0; i < 600 && docker("ps", "-aq", "--filter", "id=" + container).isEmpty() &&
                    docker("ps", "-aq", "--filter", "name=^" + container + "$").isEmpty(); i++) {
      Thread.sleep(100);
    }
    return docker("inspect", "-f", format, container);
  }

  /** The command that clicks a balloon's link, and the answers the edit dialog's inputs take in their order on screen. */
  private static String link(String text, String... answers) {
    // Each answer is wrapped in double quotes, so values with spaces stay one argument.
    StringBuilder line = new StringBuilder("notification " + text);
    for (String answer : answers) line.append(" --answer \"").append(answer).append('"');
    return line.toString();
  }

  /** Skips so many inputs. */
  private static String[] skip(int count) {
    String[] skipped = new String[count];
    java.util.Arrays.fill(skipped, "-");
    return skipped;
  }

  private static String[] concat(String[]... parts) {
    // Flattens the arrays in order, so the answers line up with the dialog's inputs.
    return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
  }

  @Test
  void aFoundDockerfileIsOfferedThenItsEditedConfigurationBuildsAndRunsIt() throws Exception {
    // The folder holds a Dockerfile that copies hello.txt, a data folder to bind, and a JSON
    // settings file that sets a label.
    Path base = folder("Dockerfile", "FROM busybox:latest\nCOPY hello.txt /hello.txt\nCMD [\"sleep\", \"3600\"]\n",
                       "hello.txt", "hello from the build\n", "data/", null, "settings.json", "{\"Labels\": {\"from\": \"json\"}}");
    Project[] project = new Project[1];
    String balloon = open(base, project);
    assertTrue(balloon.contains("[notification INFORMATION] Dockerfile detected: ") && balloon.contains("[Dockerfile]") &&
               balloon.contains("(Do not show again)"), balloon);

    // image tag, container name, then the debug port "abc": OK is refused, nothing is made and the balloon stays
    String refused = host(project[0], link("Dockerfile", concat(new String[]{ID + "-img", ID + "-web"}, skip(5), new String[]{"abc", "ok"})));
    assertTrue(refused.contains("error: Invalid port number"), refused);
    assertTrue(RunManager.getInstance(project[0]).getAllSettings().isEmpty());

    // The answers below are three deployment inputs and twelve skips, then the port, volume and
    // environment rows with skips between them. The port row's host port is 18000 plus the clock's
    // nanoseconds modulo 1000.
    String name = ID + "-web";
    // the deployment's inputs, then the container's: a port binding, a volume binding and an environment variable
    String made = host(project[0], link("Dockerfile", concat(
      new String[]{ID + "-img", name, base.resolve("settings.json").toString()}, skip(12),
      new String[]{"press", "press", "80", "-", "-", String.valueOf(18000 + System.nanoTime() % 1000), "press"}, skip(4),
      new String[]{"press", "press", "/data", base.resolve("data").toString(), "-", "-", "press"}, skip(3),
      new String[]{"press", "press", "GREETING", "hi", "press", "ok"})));
    // Exactly one configuration exists after the accepted dialog; the host's output serves as the
    // failure message.
    assertEquals(1, RunManager.getInstance(project[0]).getAllSettings().size(), made);
    assertEquals("Dockerfile", deployment(project[0]).getSourceFilePath());
    // inspect first waits for the container named in the dialog to appear.
    assertEquals("true", inspect(name, "{{.State.Running}}"), made);
    // The container's image id must equal the id of the given tag, so the run used the image it
    // just built.
    assertEquals(docker("image", "inspect", "-f", "{{.Id}}", ID + "-img"), inspect(name, "{{.Image}}"));
    // hello.txt reached the image through the Dockerfile's COPY step.
    assertEquals("hello from the build", docker("exec", name, "cat", "/hello.txt"));
    // the settings file set in the deployment's editor, though the container's editor shows it too
    assertEquals("json", inspect(name, "{{index .Config.Labels \"from\"}}"));
    assertTrue(inspect(name, "{{.Config.Env}}").contains("GREETING=hi"));
    assertTrue(inspect(name, "{{json .HostConfig.PortBindings}}").contains("\"80/tcp\""));
    // The bind's host path is the absolute data folder, with the default rw mode appended.
    assertEquals(base.resolve("data") + ":/data:rw", inspect(name, "{{join .HostConfig.Binds \",\"}}"));
    assertTrue(host(project[0], "services").contains(name));
    // used by a configuration now, the Dockerfile is no longer offered
    assertTrue(host(project[0], "notification Dockerfile").contains("error: no balloon shows 'Dockerfile'"));
  }

  @Test
  void aFailingBuildReportsTheDaemonsErrorAndMakesNoContainer() throws Exception {
    Project[] project = new Project[1];
    // The LABEL step comes before the failing RUN, so the step's container and the image before it
    // carry rc=ID, and tearDown can find them.
    open(folder("Dockerfile", "FROM busybox:latest\nLABEL rc=" + ID + "\nRUN false\n"), project);
    // The host output is awaited until it contains the daemon's non-zero-code text, with 60 passed
    // as the bound; the image tag and the container name are both ID-bad.
    String out = hostUntil(project[0], link("Dockerfile", ID + "-bad", ID + "-bad", "ok"), 60, "non-zero code");
    assertTrue(out.contains("The command '/bin/sh -c false' returned a non-zero code: 1"), out);
    // No container by that name exists, so the run stopped at the build.
    assertEquals("", docker("ps", "-aq", "--filter", "name=" + ID + "-bad"));
    // the failed run's deployment stays, under the server, with the build's error in its deploy log
    String node = "\"" + ID + "/Dockerfile: Dockerfile (" + ID + "-bad)\"";
    assertTrue(host(project[0], "show " + node).contains("tabs: Deploy Log\n"));
    String log = host(project[0], "show " + node + " \"Deploy Log\"");
    // Step 3/3 is the RUN line, the Dockerfile's third instruction.
    assertTrue(log.contains("Step 3/3 : RUN false") && log.contains("returned a non-zero code: 1"), log);
  }

  @Test
  void theContainerOfARunShowsItsDeployLogFirstAndItsOwnLogApart() throws Exception {
    Project[] project = new Project[1];
    // The container's shell computes 6*7, so 42 appears only in output the container itself
    // produced, while the build prints its own marker in a RUN step.
    open(folder("Dockerfile", "FROM busybox:latest\nRUN echo built-for-the-log\nCMD [\"sh\", \"-c\", \"echo $((6*7))-by-the-container; sleep 3600\"]\n"), project);
    String name = ID + "-logged";
    host(project[0], link("Dockerfile", ID + "-logimg", name, "ok"));
    assertEquals("true", inspect(name, "{{.State.Running}}"));
    // the run's deployment is the container's node under Containers (named by the plug-in), its deploy log the first tab
    String node = "\"" + ID + "/Containers/Dockerfile: Dockerfile (" + name + ")\"";
    String tabs = host(project[0], "show " + node);
    assertTrue(tabs.contains("tabs: Deploy Log | Log | Properties | "), tabs);
    String log = "";
    // The container's log is polled up to 100 times, 100 ms apart, because its output arrives only
    // after it starts.
    for (int i = 0; i < 100 && !log.contains("42-by-the-container"); i++, Thread.sleep(100)) {
      log = host(project[0], "show " + node + " Log");
    }
    assertTrue(log.contains("42-by-the-container"), log);
    String deployLog = host(project[0], "show " + node + " \"Deploy Log\"");
    // The deploy log holds the build steps, the tagging of the image and the start of the
    // container.
    assertTrue(deployLog.contains("Step 2/3 : RUN echo built-for-the-log") && deployLog.contains("Successfully tagged " + ID + "-logimg:latest") &&
               deployLog.contains("Starting container '" + name + "'"), deployLog);
    // the container's own output is its Log's, not the deployment's
    assertFalse(deployLog.contains("42-by-the-container"), deployLog);
  }

  @Test
  void configurationsFollowAMovedDockerfileAndARenamedBoundFolder() throws Exception {
    // The Dockerfile sits in app, and elsewhere is the empty folder it will be moved into.
    Path base = folder("app/Dockerfile", "FROM busybox:latest\nCMD [\"sleep\", \"3600\"]\n", "elsewhere/", null, "data/", null);
    Project[] project = new Project[1];
    open(base, project);
    String name = ID + "-moved";
    // Fifteen inputs are skipped, then the volume row is filled as in the first test before ok.
    host(project[0], link("app/Dockerfile", concat(new String[]{ID + "-mv", name}, skip(15),
                                                   new String[]{"press", "press", "/data", base.resolve("data").toString(), "-", "-", "press", "ok"})));
    DockerDeploymentConfiguration configuration = deployment(project[0]);
    // The first container's full id, used to tell the rerun's container apart from it.
    String first = inspect(name, "{{.Id}}");
    host(project[0], "mv app/Dockerfile elsewhere/Dockerfile");
    host(project[0], "mv data data2");
    // The moves rewrite this same configuration object: the source path stays project-relative,
    // the volume's host path stays absolute.
    assertEquals("elsewhere/Dockerfile", configuration.getSourceFilePath());
    assertEquals(base.resolve("data2").toString(), configuration.getVolumeBindings().get(0).getHostPath());
    // Running it again must build from the moved Dockerfile and bind the renamed folder.
    host(project[0], "run \"Docker Deployment\"");
    String rerun = first;
    // --no-trunc makes ps print the full id, which can be compared with inspect's; polling
    // continues until a container of that exact name has a new id.
    for (int i = 0; i < 600 && (rerun.isEmpty() || rerun.equals(first)); i++, Thread.sleep(100)) {
      rerun = docker("ps", "-aq", "--no-trunc", "--filter", "name=^" + name + "$");
    }
    assertEquals(base.resolve("data2") + ":/data:rw", inspect(rerun, "{{join .HostConfig.Binds \",\"}}"));
  }

  @Test
  void aBalloonListsTenDockerfilesAndSaysSoOnlyWhenThereAreMore() throws Exception {
    // Ten and then eleven Dockerfiles, each in its own folder d0, d1 and so on.
    for (int count : new int[]{10, 11}) {
      String[] files = new String[count * 2];
      for (int i = 0; i < count; i++) {
        files[2 * i] = "d" + i + "/Dockerfile";
        files[2 * i + 1] = "FROM busybox:latest\n";
      }
      String balloon = open(folder(files), new Project[1]);
      // Splitting with a negative limit keeps trailing pieces, so the number of pieces minus one
      // counts the listed entries: ten in both cases.
      assertEquals(10, balloon.split("/Dockerfile]", -1).length - 1, balloon);
      // The note giving the total appears only for eleven.
      assertEquals(count > 10, balloon.contains("the " + count + " Dockerfiles found in the project; the first ten are listed"), balloon);
    }
  }

  /** A configuration of the Dockerfile, added to the project's run configurations. */
  private static RunnerAndConfigurationSettings add(Project project, DockerDeploymentConfiguration configuration) {
    RunManager runManager = RunManager.getInstance(project);
    // Every configuration made here is named kept and created from the Docker run configuration
    // type's factory.
    RunnerAndConfigurationSettings settings = runManager.createConfiguration("kept", DockerCloudType.getRunConfigurationType().getFactory());
    DeployToServerRunConfiguration<?, DockerDeploymentConfiguration> runConfiguration =
      (DeployToServerRunConfiguration<?, DockerDeploymentConfiguration>)settings.getConfiguration();
    runConfiguration.setDeploymentSource(DockerFileDeploymentSourceType.getInstance().getSingletonSource());
    runConfiguration.setDeploymentConfiguration(configuration);
    // Renames below update only configurations still registered here, as the removed one shows.
    runManager.addConfiguration(settings);
    return settings;
  }

  @Test
  void renamesRewriteOnlyTheRenamedPathOfTheConfigurationsStillThere() throws Exception {
    // Both data and data2 exist, so the test can check that renaming data does not touch data2,
    // whose path begins with data's.
    Path base = folder("Dockerfile", "FROM busybox:latest\n", "compose/extra.yml", "services: {}\n", "data/", null, "data2/", null);
    Project project = new ProjectImpl(base);
    String data = base.resolve("data").toString(), data2 = base.resolve("data2").toString();
    DockerDeploymentConfiguration kept = new DockerDeploymentConfiguration();
    kept.setSourceFilePath("Dockerfile");
    kept.setSecondarySourceFiles(List.of("compose/extra.yml"));
    // The options name data2 first, then a quoted variable containing a space, then data bound to
    // a container path equal to its own host path.
    kept.setRunCliOptions("-v " + data2 + ":/x -e \"A=b c\" -v " + data + ":" + data);
    add(project, kept);
    DockerDeploymentConfiguration removed = new DockerDeploymentConfiguration();
    removed.setSourceFilePath("Dockerfile");
    // The second configuration is added and removed at once, so the renames below must leave it
    // unchanged.
    RunManager.getInstance(project).removeConfiguration(add(project, removed));

    host(project, "mv data data3");
    // the host part only, with no match on a longer name, and the quoted value kept one parameter
    assertEquals("-v " + data2 + ":/x -e \"A=b c\" -v " + base.resolve("data3") + ":" + data, kept.getRunCliOptions());
    host(project, "mv compose/extra.yml compose/extra2.yml");
    // The secondary file's rename is matched by its project-relative path.
    assertEquals(List.of("compose/extra2.yml"), kept.getSecondarySourceFiles());
    host(project, "mv Dockerfile Dockerfile.old");
    assertEquals("Dockerfile.old", kept.getSourceFilePath());
    // The removed configuration still names the old Dockerfile.
    assertEquals("Dockerfile", removed.getSourceFilePath());
  }
}
