/*
 * Tests the push, pull and delete image actions and the registry login through the host's command
 * line, against a Docker engine at DOCKER_HOST and a local registry. Before any test runs, two
 * images tagged with the run's ID are built and a Docker server is connected. The server and
 * project live in static fields that every test shares, and after all tests the server is removed
 * along with every image whose name contains ID. Dialogs are driven by answer lists whose order
 * follows each dialog's prompts. Work that ends after the action returns is polled for in steps of
 * 100 ms, up to 100 times.
 */
package com.intellij.docker.registry;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.TestDocker;
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector;
import com.intellij.docker.splitApi.registry.DockerRegistryEventDto;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Push an image to the local registry through the push dialog (adding the registry account from its combo),
 * delete it, pull it back through the pull dialog; the mistakes the dialogs check.
 */
class ImageRegistryActionsTest {
  /**
   * ID names images, accounts and repositories of this run. nanoTime modulo 0xFFFFFF keeps it to
   * at most six hex digits after "i4".
   */
  private static final String ID = "i4" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String SERVER = "images-" + ID;
  private static final String REGISTRY = System.getProperty("docker.test.registry", "localhost:5000");
  /**
   * Both static fields are set in connect and are shared by every test and by cleanUp.
   */
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  private static Project ourProject;

  @BeforeAll
  static void connect(@TempDir Path dir) throws Exception {
    // Two Dockerfiles that write different files give two distinct images. ID-a is pushed, deleted
    // and pulled back, and ID-kept must survive the cancelled delete and is used for the signed-in
    // push.
    Files.writeString(dir.resolve("Dockerfile"), "FROM busybox:latest\nRUN echo " + ID + " > /id.txt\n");
    docker("build", "-q", "-t", ID + "-a:1", dir.toString());
    Files.writeString(dir.resolve("Dockerfile"), "FROM busybox:latest\nRUN echo " + ID + " > /kept.txt\n");
    docker("build", "-q", "-t", ID + "-kept:1", dir.toString());
    ourServer = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), SERVER);
    ourServer.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
    RemoteServersManager.getInstance().addServer(ourServer);
    ourProject = new ProjectImpl(dir);
    // The server must be connected before the actions look up nodes under its Images folder.
    host(ourProject, "action RemoteServers.ConnectServer " + SERVER);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    host(ourProject, "action RemoteServers.DisconnectServer " + SERVER);
    RemoteServersManager.getInstance().removeServer(ourServer);
    // Every local image whose repository:tag contains ID is removed, including copies pulled under
    // the registry's name. The -f flag lets an image with several tags go.
    for (String image : docker("images", "--format", "{{.Repository}}:{{.Tag}}").split("\n")) {
      if (image.contains(ID)) docker("rmi", "-f", image);
    }
  }

  /**
   * Reads the registry's v2 tag list for a repository without credentials and returns the raw JSON
   * body, in which a tag "1" shows up as "\"1\"".
   */
  private static String tags(String repository) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + REGISTRY + "/v2/" + repository + "/tags/list")).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void pushDeleteAndPullBack() throws Exception {
    // The repository carries the namespace i4, which is given as the account's username in the
    // push dialog below.
    String repository = "i4/" + ID + "-a";
    // After "-" and "press", the answers fill a new account from the registry combo: name ID,
    // address, username i4 and a password. The repository ID-a and the tag 1 follow.
    String pushed = host(ourProject, "action Docker.PushImage \"" + SERVER + "/Images/" + ID + "-a:1\" --answer - --answer press" +
                                     " --answer " + ID + " --answer " + REGISTRY + " --answer i4 --answer secret --answer " + ID + "-a --answer 1");
    assertTrue(pushed.contains("[Docker Registry]"), pushed);
    // The push may finish after the action returns, so the tag list is polled for about 10
    // seconds.
    for (int i = 0; i < 100 && !tags(repository).contains("\"1\""); i++) Thread.sleep(100);
    assertTrue(tags(repository).contains("\"1\""), tags(repository));

    // After the push, the image node is listed under both its local tag and its registry tag,
    // separated by ", ".
    String node = SERVER + "/Images/" + ID + "-a:1, " + REGISTRY + "/" + repository + ":1";
    host(ourProject, "action Docker.DeleteImage \"" + node + "\" --answer yes");
    // Answering yes deletes both tags, so no repository containing ID-a is left locally.
    assertFalse(docker("images", "--format", "{{.Repository}}").contains(ID + "-a"), docker("images"));

    // The pull reuses the account ID created by the push, then answers "-", the repository ID-a
    // and the tag 1.
    host(ourProject, "action Docker.PullImage " + SERVER + " --answer " + ID + " --answer - --answer " + ID + "-a --answer 1");
    String tree = "";
    // The services tree is re-read until the pulled image appears as an "[Image]" node under its
    // registry name.
    for (int i = 0; i < 100 && !tree.contains(REGISTRY + "/" + repository + ":1  [Image]"); i++) {
      Thread.sleep(100);
      tree = host(ourProject, "services");
    }
    assertTrue(tree.contains(REGISTRY + "/" + repository + ":1  [Image]"), tree);
  }

  @Test
  void anUntaggedImageIsTaggedForItsPush(@TempDir Path dir) throws Exception {
    // Podman lists an untagged image with no repo tags at all
    List<String> podman = List.of("docker", "-H", System.getenv("PODMAN_HOST"));
    Files.writeString(dir.resolve("Dockerfile"), "FROM localhost/busybox\nRUN echo " + ID + " > /untagged.txt\n");
    // The build has no -t, so the image carries no tag and the push dialog must tag it itself.
    String built = TestDocker.run(concat(podman, "build", "-q", dir.toString()));
    // The build's last output line is the image digest. Dropping "sha256:" and keeping 12
    // characters gives the short id the Images folder lists, e.g. sha256:0123456789abcdef… becomes
    // 0123456789ab.
    String id = built.substring(built.lastIndexOf('\n') + 1).replace("sha256:", "").substring(0, 12);
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), "podman-" + ID);
    server.getConfiguration().setApiUrl(System.getenv("PODMAN_HOST"));
    RemoteServersManager.getInstance().addServer(server);
    try {
      host(ourProject, "action RemoteServers.ConnectServer podman-" + ID);
      // The node is the bare short id. The new account ID-p has an empty username and password,
      // and the push goes to repository ID-u with tag 1.
      String pushed = host(ourProject, "action Docker.PushImage podman-" + ID + "/Images/" + id + " --answer - --answer press --answer " + ID +
                                       "-p --answer " + REGISTRY + " --answer \"\" --answer \"\" --answer " + ID + "-u --answer 1");
      assertTrue(pushed.contains("[Push Image]"), pushed);
      String tags = "";
      // The push tags the image as REGISTRY/ID-u:1 on that engine, so its image list is polled for
      // that name.
      for (int i = 0; i < 100 && !tags.contains(REGISTRY + "/" + ID + "-u:1"); i++) {
        Thread.sleep(100);
        tags = TestDocker.run(concat(podman, "images", "--format", "{{.Repository}}:{{.Tag}}"));
      }
      assertTrue(tags.contains(REGISTRY + "/" + ID + "-u:1"), tags);
    }
    finally {
      host(ourProject, "action RemoteServers.DisconnectServer podman-" + ID);
      RemoteServersManager.getInstance().removeServer(server);
      TestDocker.run(concat(podman, "rmi", "-f", id));
    }
  }

  /**
   * Copies the base command into a new ArrayList before appending. List.of returns an unmodifiable
   * list, so adding to podman itself would throw.
   */
  private static List<String> concat(List<String> command, String... args) {
    List<String> result = new java.util.ArrayList<>(command);
    result.addAll(List.of(args));
    return result;
  }

  @Test
  void thePullDialogChecksRepositoryAndNamespaceAndDeleteAsksFirst() throws Exception {
    // An empty repository answer must stop the dialog with its validation error.
    String empty = host(ourProject, "action Docker.PullImage " + SERVER + " --answer registry.hub.docker.com --answer - --answer \"\" --answer 1");
    assertTrue(empty.contains("[Pull Image] error: Repository required"), empty);

    // a registry other than Docker Hub and without a username needs a namespace in the repository
    String noNamespace = host(ourProject, "action Docker.PullImage " + SERVER + " --answer - --answer press --answer " + ID + "-anon" +
                                          " --answer " + REGISTRY + " --answer \"\" --answer \"\" --answer busybox --answer latest");
    assertTrue(noNamespace.contains("[Pull Image] error: Repository namespace (username) required"), noNamespace);

    // a pull of what the registry does not hold is reported as failed, and only so
    java.io.PrintStream err = System.err;
    java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
    System.setErr(new java.io.PrintStream(buffer, true));
    try {
      host(ourProject, "action Docker.PullImage " + SERVER + " --answer - --answer press --answer " + ID + "-none --answer " + REGISTRY +
                       " --answer i4 --answer secret --answer " + ID + "-nothing --answer 1");
      // The test waits for the first notification, then 500 ms more, so a success message printed
      // after it would still be caught by the assertFalse below.
      for (int i = 0; i < 100 && !buffer.toString().contains("[notification"); i++) Thread.sleep(100);
      Thread.sleep(500);
    }
    finally {
      System.setErr(err);
    }
    assertTrue(buffer.toString().contains("[notification Error] Docker: ") && buffer.toString().contains("not found"), buffer.toString());
    assertFalse(buffer.toString().contains("pulled successfully"), buffer.toString());

    // Answering no to the confirmation must leave the image in place.
    String asked = host(ourProject, "action Docker.DeleteImage \"" + SERVER + "/Images/" + ID + "-kept:1\" --answer no");
    assertTrue(asked.contains("[Delete Image] Are you sure to delete image(s)?"), asked);
    assertTrue(docker("images", "--format", "{{.Repository}}").contains(ID + "-kept"));
  }

  @Test
  void theImagesPackagesPushSignsInAndRefreshesTheRegistryPushedTo() throws Exception {
    // The account for the registry at localhost:5001, which requires a login, is added straight to
    // the manager and removed in finally even if the push fails.
    DockerRegistryConfiguration registry = new DockerRegistryConfiguration().withName(ID + "-auth");
    registry.setAddress("localhost:5001");
    registry.setUsername("i4");
    registry.setPassword("secret");
    DockerRegistryManager.getInstance().addRegistry(registry);
    try {
      // The first answer picks the account by its name ID-auth, and the repository ID-kept with
      // tag 1 follows.
      host(ourProject, "action Docker.Images.PushImage \"" + SERVER + "/Images/" + ID + "-kept:1\" --answer " + ID + "-auth --answer - --answer " +
                       ID + "-kept --answer 1");
    }
    finally {
      DockerRegistryManager.getInstance().removeRegistryById(ID + "-auth");
    }

    // This registry needs Basic authentication, so the tag list is requested with the encoded
    // account credentials.
    HttpRequest tags = HttpRequest.newBuilder(URI.create("http://localhost:5001/v2/i4/" + ID + "-kept/tags/list"))
      .header("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("i4:secret".getBytes())).build();
    assertTrue(HttpClient.newHttpClient().send(tags, HttpResponse.BodyHandlers.ofString()).body().contains("\"1\""));
    // The cast to SharedFlow exposes its replay cache, the events already emitted, so the
    // Refreshed event can be checked after the push has finished.
    List<?> events = ((kotlinx.coroutines.flow.SharedFlow<?>)DockerRegistryEventCollector.getInstance().getServerEvents()).getReplayCache();
    assertTrue(events.stream().anyMatch(event -> event instanceof DockerRegistryEventDto.Refreshed refreshed && refreshed.getId().equals(ID + "-auth")), events.toString());
  }

  /** The login check of a registry account through the engine: "" when it succeeded, else the error. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static String login(String address, String password) throws Exception {
    // The connection is made if needed, and the callback completes the future with the runtime
    // instance or with the connection error.
    CompletableFuture<DockerServerRuntimeInstance> instance = new CompletableFuture<>();
    ((com.intellij.remoteServer.runtime.ServerConnection)ServerConnectionManager.getInstance().getConnection(ourServer))
      .connectIfNeeded(new ServerConnector.ConnectionCallback() {
        @Override
        public void connected(ServerRuntimeInstance serverRuntimeInstance) {
          instance.complete((DockerServerRuntimeInstance)serverRuntimeInstance);
        }

        @Override
        public void errorOccurred(String errorMessage) {
          instance.completeExceptionally(new IllegalStateException(errorMessage));
        }
      });
    // A throwaway account named ID that is never added to the manager. Only the address and
    // password vary between calls.
    DockerRegistryConfiguration registry = new DockerRegistryConfiguration().withName(ID);
    registry.setAddress(address);
    registry.setUsername("i4");
    registry.setPassword(password);
    CompletableFuture<String> result = new CompletableFuture<>();
    // Both outcomes complete the future normally: success as "" and failure as the engine's
    // message, so callers compare strings. Each wait is limited to 60 seconds.
    instance.get(60, TimeUnit.SECONDS).imageRegistryAuth(registry, new RegistryAuthCallback() {
      @Override
      public void succeeded() {
        result.complete("");
      }

      @Override
      public void errorOccurred(String message) {
        result.complete(message);
      }
    });
    return result.get(60, TimeUnit.SECONDS);
  }

  @Test
  void registryLoginSucceedsWithTheAccountsPasswordAndFailsWithAWrongOne() throws Exception {
    // the registry of scripts/engine.sh that asks for the account i4 / secret
    assertEquals("", login("localhost:5001", "secret"));
    // A wrong password must come back as the engine's error naming 401 Unauthorized.
    String failed = login("localhost:5001", "wrong");
    assertTrue(failed.contains("401 Unauthorized"), failed);
  }
}
