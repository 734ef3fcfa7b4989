/*
 * Checks the gutter markers of compose files, as printed by the host's "file" command, against the
 * real engine. The first test listens on DOCKER_RUNTIMES_MANAGER_TOPIC to record each connection
 * change. It compares the markers before any server exists, after connecting and after clicking
 * "Up all services", then reads the resulting run configuration, the services' statuses and a
 * Docker before-run task built from that configuration. Its finally block disconnects the server
 * while the bus connection is still open, then takes the compose project down. The second test
 * registers a RemoteServerRequestAdapterFactory for its own duration and checks which service
 * commands get a debug marker.
 */
package com.intellij.docker;

import com.intellij.docker.DockerRunLineMarkerProviderBase.DockerRunConfig;
import com.intellij.docker.debug.DockerBeforeRunTask;
import com.intellij.docker.debug.DockerBeforeRunTaskProvider;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerFileDeploymentSourceType;
import com.intellij.docker.remoteDebug.RemoteServerRequestAdapterFactory;
import com.intellij.docker.runtimes.DockerRuntimesManagerService;
import com.intellij.docker.runtimes.DockerRuntimesManagerService.ComposeServiceStatus;
import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.util.messages.MessageBusConnection;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The gutter markers of a compose file (the host's `file`, `--click`), against the real engine: with no server they
 * configure one; a click runs the file on the server as a temporary configuration, which is then the file's known
 * configuration there; the services' statuses and icons; Jump to Source from a compose service; the Docker
 * before-run task that debug configurations get.
 */
class DockerRunLineMarkerActionsTest {
  /**
   * Per-run prefix for the temp folders and the server names.
   */
  private static final String ID = "mk" + Long.toHexString(System.nanoTime() % 0xFFFFFF);

  @Test
  void composeFileRunAsTemporaryConfiguration() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.writeString(base.resolve("docker-compose.yml"), "version: '2'\nservices:\n  web:\n    image: busybox:latest\n    command: sleep 300\n" +
                                                          "  bad:\n    image: busybox:latest\n    command: sh -c 'exit 3'\n");
    Project project = new ProjectImpl(base);
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(base.resolve("docker-compose.yml").toString());
    DockerComposeDeploymentSourceType compose = DockerComposeDeploymentSourceType.getInstance();
    // A thread-safe list, because the listener may be called on a thread other than the test's.
    List<Boolean> connections = new CopyOnWriteArrayList<>();
    // Application-level connection, disconnected in the finally block so the listener does not
    // outlive the test.
    MessageBusConnection bus = ApplicationManager.getApplication().getMessageBus().connect();
    bus.subscribe(DockerRuntimesManagerService.DOCKER_RUNTIMES_MANAGER_TOPIC, new DockerRuntimesManagerService.DockerRuntimesListener() {
      @Override
      public void connectionChanged(DockerRuntimesManagerService.DockerRuntimesManager manager, boolean nowConnected) {
        connections.add(nowConnected);
      }

      // Refreshes are ignored; only connection changes are recorded.
      @Override
      public void runtimesRefreshed(DockerRuntimesManagerService.DockerRuntimesManager manager, Delta delta) {
      }
    });
    // with no server, each marker offers to configure one
    String markers = host(project, "file docker-compose.yml");
    assertTrue(markers.contains("2:1 /runConfigurations/testState/run_run.svg 'Up all services' click: Create Run Configuration...") &&
               markers.contains("3:3 /runConfigurations/testState/run.svg 'Up 'web' service' click: Create Run Configuration..."), markers);
    // From here on the server exists, so the finally block must disconnect it even if an assertion
    // fails.
    RemoteServer<DockerCloudConfiguration> server = connect(project, ID);
    try {
      // Exactly one "connected" event is expected by the time connect has returned.
      assertEquals(List.of(true), connections);
      markers = host(project, "file docker-compose.yml");
      assertTrue(markers.contains("2:1 /runConfigurations/testState/run_run.svg 'Up all services' click: Run on '" + ID + "'") &&
               markers.contains("'Up 'web' service' click: Up on '" + ID + "'"), markers);
      // the compose project is named after the project's folder; its service bad exits with an error at once
      host(project, "file docker-compose.yml --click 2");
      // docker-compose names the project after the folder, so a base folder "mkab12" gives the
      // containers "mkab12_web_1" and "mkab12_bad_1".
      String composeProject = base.getFileName().toString();
      String services = host(project, "services");
      // Polls at most 100 times, 200 ms apart (about 20 seconds), for bad to show as exited; the
      // loop itself never fails, the assertions after it do.
      for (int i = 0; i < 100 && !services.contains(composeProject + "_bad_1  [Exited (3)"); i++) {
        Thread.sleep(200);
        services = host(project, "services");
      }
      assertTrue(services.contains(composeProject + "_web_1  [Up"), services);
      assertTrue(services.contains(composeProject + "_bad_1  [Exited (3)"), services);
      // the run is the file's known configuration now; a service that is up restarts, one that failed warns
      markers = host(project, "file docker-compose.yml");
      // The click produced a known configuration, so "Up all" now runs it by name; web, being up,
      // gets the restart icon, and bad, which failed, gets the yellow2 icon at 6:3.
      assertTrue(markers.contains("2:1 /runConfigurations/testState/run_run.svg 'Up all services' click: Run 'Compose: docker-compose.yml'") &&
                 markers.contains("3:3 /actions/restart.svg 'Restart 'web' service' click: Up on '" + ID + "'") &&
                 markers.contains("6:3 /runConfigurations/testState/yellow2.svg 'Up 'bad' service'"), markers);
      assertEquals("> action EditSource " + ID + "/" + composeProject + "/web\n[editor] docker-compose.yml:3\n",
                   host(project, "action EditSource " + ID + "/" + composeProject + "/web"));

      // Only the configuration made by the click matches this file and the compose type, and it is
      // also the selected one.
      List<DockerRunConfig> known = DockerRunConfig.dockerConfigs(project, file, compose);
      assertEquals(1, known.size());
      assertSame(RunManager.getInstance(project).getSelectedConfiguration(), known.get(0).getSettings());
      assertEquals("Compose: docker-compose.yml", known.get(0).getSettings().getName());
      // The same file under the Dockerfile type has no known configuration.
      assertEquals(List.of(), DockerRunConfig.dockerConfigs(project, file, DockerFileDeploymentSourceType.getInstance()));
      // A server already covered by a known configuration is not offered again.
      assertFalse(DockerRunLineMarkerProviderBase.allServersExceptKnowns(known).contains(server));
      // This edits the known configuration's service list in place; the suggested name then gains
      // ": web".
      known.get(0).getDeploymentConfiguration().getServices().add("web");
      assertEquals("Compose: docker-compose.yml: web", compose.suggestConfigurationName(known.get(0).getDeploymentConfiguration()));

      DockerRuntimesManagerService.DockerRuntimesManager manager = DockerRuntimesManagerService.getInstance().findOrCreateManagerFor(server.getConfiguration());
      assertEquals(ComposeServiceStatus.DEPLOYED, manager.findComposeServiceStatus(composeProject, "web"));
      assertEquals(ComposeServiceStatus.FAILED, manager.findComposeServiceStatus(composeProject, "bad"));
      // A service the compose project does not have counts as not deployed.
      assertEquals(ComposeServiceStatus.NOT_DEPLOYED, manager.findComposeServiceStatus(composeProject, "none"));

      // a debug configuration's Docker before-run task brings up one service of this file
      DockerBeforeRunTask task = DockerBeforeRunTaskProvider.getInstance(project).createTask(known.get(0).getConfig());
      // A fresh task has no target, so it matches no file until a compose target for web is set;
      // after that it matches only the compose type and only that service.
      assertFalse(task.isForSourceFileAndType(file, compose));
      task.setTargetRunConfig(new DockerBeforeRunTask.TargetComposeRunConfig(known.get(0).getConfig(), "web"));
      assertTrue(task.isForSourceFileAndType(file, compose));
      assertFalse(task.isForSourceFileAndType(file, DockerFileDeploymentSourceType.getInstance()));
      assertTrue(task.isForComposeService("web"));
      assertFalse(task.isForComposeService("bad"));
      // With no factory registered by this test, "python app.py" gets no adapter factory.
      assertNull(RemoteServerRequestAdapterFactory.findAdapterFactory("python app.py"));
    }
    finally {
      // The server is disconnected while the bus connection is still open, so the listener records
      // the false event.
      disconnect(project, server);
      bus.disconnect();
      // run asserts exit code 0, so a failing "docker-compose down" fails the test.
      run(List.of("docker-compose", "-H", System.getenv("DOCKER_HOST"), "-f", base.resolve("docker-compose.yml").toString(), "down"));
    }
    // One true from the connect and one false from the disconnect, in that order.
    assertEquals(List.of(true, false), connections);
  }

  @Test
  void aServicesCommandIsDebuggedOnlyWithAFactoryThatKnowsItsConfigurationTypeAndAServer() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.writeString(base.resolve("docker-compose.yml"), "version: '2'\nservices:\n  app:\n    image: busybox:latest\n" +
                                                          "    command: python app.py\n  tool:\n    image: busybox:latest\n" +
                                                          "    command: [node, tool.js]\n  other:\n    command: ruby x.rb\n");
    Project project = new ProjectImpl(base);
    // A type used only for its display name, which appears in the marker's text; it offers no
    // factories.
    ConfigurationType type = new ConfigurationType() {
      @Override
      public String getDisplayName() {
        return "Remote Python";
      }

      @Override
      public ConfigurationFactory[] getConfigurationFactories() {
        return new ConfigurationFactory[0];
      }
    };
    Disposable registration = Disposer.newDisposable();
    // Registered with a disposable so that it is removed in the outer finally block even when the
    // test fails.
    RemoteServerRequestAdapterFactory.EP_NAME.getPoint().registerExtension(new RemoteServerRequestAdapterFactory() {
      @Override
      public CommandLineAdjuster recognizeCommandLine(String commandLine) {
        // python with a type to debug it, node with none; ruby is not known
        return commandLine.startsWith("python") ? () -> type : commandLine.startsWith("node") ? () -> null : null;
      }

      // Binding does nothing, since only the markers are checked.
      @Override
      public void bind(Map<String, String> request, RunConfiguration runConfig) {
      }
    }, registration);
    try {
      // Before any server is connected, no debug marker is shown, even for the python command.
      assertFalse(host(project, "file docker-compose.yml").contains("startDebugger"));
      RemoteServer<DockerCloudConfiguration> server = connect(project, ID + "d");
      try {
        String markers = host(project, "file docker-compose.yml");
        assertTrue(markers.contains("5:5 /actions/startDebugger.svg 'Debug with Remote Python' click: Debug with Remote Python"), markers);
        // Splitting on startDebugger yields one more part than there are occurrences, e.g. one
        // marker gives 2 parts, so the count must be 1: the node command's adjuster has no type,
        // and ruby is not recognized.
        assertEquals(1, markers.split("startDebugger").length - 1, markers);
      }
      finally {
        disconnect(project, server);
      }
    }
    finally {
      // Unregisters the factory, so later tests find no adapter for python.
      Disposer.dispose(registration);
    }
  }
}
