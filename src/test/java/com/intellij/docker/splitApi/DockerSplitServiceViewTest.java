/*
 * Exercises the split-mode Services view against the engine through the host's command runner.
 * Most checks send "rpc <interface> <method> <args>" through host() and read back the printed flow
 * values, DTOs and errors. Others compare the trees that "services" prints with the ide.split.mode
 * property on and off. Engine objects that all tests share are made once in @BeforeAll and removed
 * in @AfterAll, together with names single tests create. Each test gets a fresh project with split
 * mode on, and @AfterEach disconnects the servers it registered. ids() and childId() pull ids out
 * of printed DTOs so that later calls can pass them back.
 */
package com.intellij.docker.splitApi;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerServerRuntimesManager;
import com.intellij.docker.DockerTransitionStatus;
import com.intellij.docker.runtimes.RuntimeChildrenCollector;
import com.intellij.docker.runtimes.presentation.DockerRuntimePresentation;
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface;
import com.intellij.docker.view.DockerMainServiceViewContributor;
import com.intellij.docker.view.DockerRuntimeServiceViewContributor;
import com.intellij.execution.services.ServiceViewContributor;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.platform.rpc.RemoteApiProviderService;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import fleet.rpc.RemoteApiDescriptor;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.serialization.json.Json;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.intellij.docker.TestDocker.connect;
import static com.intellij.docker.TestDocker.disconnect;
import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static com.intellij.docker.TestDocker.hostUntil;
import static com.intellij.docker.TestDocker.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The split-mode Services view: the frontend's tree drawn from the backend's RPC, and each RPC job from the
 * host's start, against the real engine.
 */
class DockerSplitServiceViewTest {
  private static final String ID = "sp" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  /**
   * Each prefix ends in a space so that a method name and its arguments can be appended directly.
   */
  private static final String RT = "rpc com.intellij.docker.splitApi.DockerServerRuntimeRpc ";
  private static final String UI = "rpc com.intellij.docker.splitApi.DockerServiceViewUiUpdatesRpc ";
  private static final String MAIN = "rpc com.intellij.docker.splitApi.DockerMainServiceViewContributorRpc ";
  private static final String DEFERRED = "rpc com.intellij.docker.splitApi.DockerDeferredRuntimeRpc ";
  private static final String NOTHING = "00000000-0000-0000-0000-000000000000";
  private static Path ourComposeFile;

  private final List<RemoteServer<DockerCloudConfiguration>> myServers = new ArrayList<>();
  private Project myProject;

  /**
   * The running container sleeps 600 seconds so it stays Up through the tests. The stopped one is
   * only created, never started.
   */
  @BeforeAll
  static void makeEngineObjects(@TempDir Path dir) throws Exception {
    docker("run", "-d", "--name", ID + "-running", "busybox:latest", "sleep", "600");
    docker("create", "--name", ID + "-stopped", "busybox:latest", "true");
    docker("network", "create", ID + "-net");
    ourComposeFile = dir.resolve("docker-compose.yml");
    // The compose project is named ID by -p in compose(), so its service container is ID_web_1 and
    // its tree node is "Docker-compose: ID".
    Files.writeString(ourComposeFile, "version: '2'\nservices:\n  web:\n    image: busybox:latest\n    command: sleep 600\n");
    compose("up", "-d");
  }

  @AfterAll
  static void removeEngineObjects() throws Exception {
    compose("down");
    // Lists every container name a test may create, so one call clears them however many tests
    // ran.
    docker("rm", "-f", ID + "-running", ID + "-stopped", ID + "-late", ID + "-late2", ID + "-del1", ID + "-del2", ID + "-del3", ID + "-user");
    docker("network", "rm", ID + "-net");
    // The volume is removed only after its -user container is gone, since the engine will not
    // remove a volume in use. The trailing "|| true" keeps a failed rmi from failing the shell
    // command.
    run(List.of("sh", "-c", "docker -H " + System.getenv("DOCKER_HOST") + " volume rm -f " + ID + "-used; docker -H " +
                            System.getenv("DOCKER_HOST") + " rmi -f " + ID + "-nocmd:1 || true"));
  }

  /**
   * The same -H, -p and -f arguments are used for both up and down, so down acts on the project
   * that up created.
   */
  private static void compose(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("docker-compose", "-H", System.getenv("DOCKER_HOST"), "-p", ID, "-f", ourComposeFile.toString()));
    command.addAll(List.of(args));
    run(command);
  }

  @BeforeEach
  void open(@TempDir Path dir) {
    // Split mode is switched on for each test; some tests clear it for a while and then set it
    // again.
    System.setProperty("ide.split.mode", "true");
    myProject = new ProjectImpl(dir);
  }

  @AfterEach
  void close() {
    System.clearProperty("ide.split.mode");
    // Cleared here too, in case a test set it and then failed before clearing it itself.
    System.clearProperty("docker.connect.automatically");
    for (RemoteServer<DockerCloudConfiguration> server : myServers) {
      // Servers a test already removed are skipped, so only still-registered ones are
      // disconnected.
      if (RemoteServersManager.getInstance().getServers().contains(server)) disconnect(myProject, server);
    }
  }

  /**
   * With connected false, the server is only registered with the DOCKER_HOST address, so a test
   * can connect it through an RPC call instead.
   */
  private RemoteServer<DockerCloudConfiguration> server(String name, boolean connected) {
    RemoteServer<DockerCloudConfiguration> server;
    if (connected) {
      server = connect(myProject, name);
    }
    else {
      server = RemoteServersManager.getInstance().createServer(com.intellij.docker.DockerCloudType.getInstance(), name);
      server.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
      RemoteServersManager.getInstance().addServer(server);
    }
    myServers.add(server);
    return server;
  }

  /**
   * Finds the node line whose text is followed by two spaces and "[", the printed form of a node
   * with its status. For example, line(tree, "web") matches "  web  [Up 2 minutes]". It returns ""
   * when there is no such line, so isEmpty checks absence.
   */
  private static String line(String tree, String text) {
    return tree.lines().filter(l -> l.trim().startsWith(text + "  [")).findFirst().orElse("");
  }

  /** The ids of the DTOs of that kind the output names, by name. */
  private static Map<String, String> ids(String printed, String kind) {
    Map<String, String> result = new HashMap<>();
    // For kind DockerApplicationRuntimeDto, "DockerApplicationRuntimeDto(id=ab-12, name=x)" puts x
    // -> ab-12. When a name appears twice, the later id wins.
    Matcher m = Pattern.compile(kind + "\\(id=([0-9a-f-]+), name=([^,)]+)\\)").matcher(printed);
    while (m.find()) result.put(m.group(2), m.group(1));
    return result;
  }

  private String childId(String parentId, String kind, String name) {
    // One getRuntimeChildrenFlow call on the parent, narrowed to one kind. Returns null when no
    // child of that kind has the name.
    return ids(host(myProject, UI + "getRuntimeChildrenFlow " + parentId + " @project"), kind).get(name);
  }

  @Test
  void treeFromTheBackendWithTheSwitchOn() throws Exception {
    RemoteServer<DockerCloudConfiguration> server = server(ID + "t", true);
    String split = host(myProject, "services");
    System.clearProperty("ide.split.mode");
    String backend = host(myProject, "services");
    for (String text : List.of(ID + "t", "Containers", ID + "-stopped", "Images", "busybox:latest", "Networks", ID + "-net", "web", ID + "_web_1")) {
      assertFalse(line(split, text).isEmpty(), text + " in " + split);
      // The text after "Up" depends on the container's uptime, so both sides are cut to "Up]"
      // before being compared.
      assertEquals(line(backend, text).replaceAll("Up .*]", "Up]"), line(split, text).replaceAll("Up .*]", "Up]"), text);
    }
    assertTrue(line(split, ID + "t").endsWith("[Connected]"), split);
    assertTrue(line(split, ID + "-running").contains("[Up "), split);
    // The compose project has its own node in the split tree but not in the backend one.
    assertFalse(line(split, "Docker-compose: " + ID).isEmpty(), split);
    assertTrue(line(backend, "Docker-compose: " + ID).isEmpty(), backend);
    // Split mode is turned back on first, so the tree listed after the late container is created
    // is the split one.
    System.setProperty("ide.split.mode", "true");
    docker("create", "--name", ID + "-late", "busybox:latest", "true");
    assertTrue(line(host(myProject, "services"), ID + "-late").endsWith("[Created]"));
  }

  @Test
  void connectByRpc() {
    RemoteServer<DockerCloudConfiguration> server = server(ID + "c", false);
    String id = server.getUniqueId().toString();
    // A server added while disconnected still shows as Added. The second call checks that a new
    // collector gets the earlier events.
    assertTrue(host(myProject, RT + "getServerRuntimeFlow @project").contains("Added(id=" + id + ", name=" + ID + "c)"));
    // the events fired before a collector comes are replayed to it
    assertTrue(host(myProject, RT + "getServerRuntimeFlow @project").contains("Added(id=" + id + ", name=" + ID + "c)"));
    // reduce keeps only the last printed line, which must be the call's result.
    assertEquals("[rpc] true", host(myProject, RT + "getOrCreateConnection @project " + id).lines().reduce((a, b) -> b).orElse(""));
    assertTrue(server.getConfiguration().getConnected());
    assertTrue(line(host(myProject, "services"), ID + "c").endsWith("[Connected]"));
    // A well-formed but unknown id yields false. A malformed one fails in UUID parsing, whose
    // message is printed.
    assertTrue(host(myProject, RT + "getOrCreateConnection @project " + UUID.randomUUID()).contains("[rpc] false"));
    assertTrue(host(myProject, RT + "getOrCreateConnection @project nonsense").contains("error: Invalid UUID string: nonsense"));
    assertTrue(host(myProject, RT + "getDockerServerRuntimeDisposalStatusFlow " + id + " @project").contains("[rpc] false"));
    // The disposal flow is taken from the backend before disconnecting, so its value can be read
    // after the runtime is gone.
    StateFlow<?> disposed = (StateFlow<?>)DockerServerRuntimesManager.getInstance(myProject).getServerRuntime(server).getDisposedStatusFlow();
    disconnect(myProject, server);
    assertEquals(true, disposed.getValue());
    assertTrue(host(myProject, RT + "getServerRuntimeFlow @project").contains("Removed(id=" + id + ")"));
  }

  @Test
  void noDefaultServerAndReconnect() {
    // The server count is taken before the call; the call must not add a default server here.
    int servers = RemoteServersManager.getInstance().getServers().size();
    host(myProject, MAIN + "addDefaultServerAfterServiceViewOpeningIfNeeded");
    assertEquals(servers, RemoteServersManager.getInstance().getServers().size());
    RemoteServer<DockerCloudConfiguration> server = server(ID + "r", false);
    host(myProject, RT + "getOrCreateConnection @project " + server.getUniqueId());
    host(myProject, "action RemoteServers.DisconnectServer " + ID + "r");
    // With automatic connection switched off, reconnecting known servers must leave the
    // disconnected one as it is.
    System.setProperty("docker.connect.automatically", "false");
    host(myProject, MAIN + "connectToKnownDockerServers @project");
    assertTrue(line(host(myProject, "services"), ID + "r").endsWith("[Disconnected]"));
    System.clearProperty("docker.connect.automatically");
    host(myProject, MAIN + "connectToKnownDockerServers @project");
    assertTrue(line(host(myProject, "services"), ID + "r").endsWith("[Connected]"));
    host(myProject, "action RemoteServers.DisconnectServer " + ID + "r");
    // The runtime RPC's own connectToKnownDockerServers also reconnects once the property is
    // cleared.
    host(myProject, RT + "connectToKnownDockerServers @project");
    assertTrue(line(host(myProject, "services"), ID + "r").endsWith("[Connected]"));
  }

  @Test
  void statusAndChildren() throws Exception {
    String server = server(ID + "s", true).getUniqueId().toString();
    host(myProject, "services");
    // Asking twice for the same children must give the same ids; the later calls rely on that.
    String containers = childId(server, "ContainersGroupDto", "Containers");
    assertEquals(containers, childId(server, "ContainersGroupDto", "Containers"));
    String running = childId(containers, "DockerApplicationRuntimeDto", ID + "-running");
    assertEquals(running, childId(containers, "DockerApplicationRuntimeDto", ID + "-running"));
    String status = host(myProject, UI + "getRuntimeStatusFlow " + running + " @project");
    // Exactly one [rpc] line: the status flow prints the current value once.
    assertEquals(1, status.lines().filter(l -> l.startsWith("[rpc]")).count(), status);
    assertTrue(status.contains("DockerStatusDto(text=Deployed, description=Up "), status);
    assertFalse(host(myProject, UI + "getRuntimeStatusFlow " + NOTHING + " @project").contains("[rpc]"));
    assertFalse(host(myProject, UI + "getRuntimeChildrenFlow " + NOTHING + " @project").contains("[rpc]"));
    // The compose node is a direct child of the server, named by the project name ID.
    String compose = childId(server, "ComposeApplicationRuntimeDto", ID);
    assertTrue(host(myProject, UI + "getRuntimeChildrenFlow " + compose + " @project").contains("ComposeServiceRuntimeDto(id="));
  }

  @Test
  void frontendNodesOfEachKindOldChildrenDisposed() throws Exception {
    server(ID + "k", true);
    host(myProject, "services");
    Map<String, DockerRuntimePresentation> nodes = new HashMap<>();
    // Walks the main contributor's tree depth first. For each presentable name, the first node met
    // is kept.
    collect(ServiceViewContributor.CONTRIBUTOR_EP_NAME.findExtension(DockerMainServiceViewContributor.class), nodes);
    assertEquals("ContainersGroupRuntimePresentation", nodes.get("Containers").getClass().getSimpleName());
    assertEquals("ImagesGroupRuntimePresentation", nodes.get("Images").getClass().getSimpleName());
    assertEquals("DockerApplicationRuntimePresentation", nodes.get(ID + "-stopped").getClass().getSimpleName());
    assertEquals("DockerImageRuntimeImplPresentation", nodes.get("busybox:latest").getClass().getSimpleName());
    assertEquals("DockerNetworkRuntimeImplPresentation", nodes.get(ID + "-net").getClass().getSimpleName());
    assertEquals("ComposeApplicationRuntimePresentation", nodes.get("Docker-compose: " + ID).getClass().getSimpleName());
    assertEquals("ComposeServiceRuntimePresentation", nodes.get("web").getClass().getSimpleName());
    // a refresh signal turns into the parent's current children
    List<Object> emitted = new ArrayList<>();
    FlowCollector<Object> downstream = (value, continuation) -> emitted.add(value);
    // The collector turns whatever value it receives into the parent's current children.
    DockerParentRuntimePresentationInterface containers = (DockerParentRuntimePresentationInterface)nodes.get("Containers");
    // The refresh signal's value does not matter; only the emitted children are checked.
    new RuntimeChildrenCollector<String>(downstream, containers).emit("refresh", NO_CONTINUATION);
    assertEquals(List.of(containers.getChildren()), emitted);
    DockerRuntimePresentation stopped = nodes.get(ID + "-stopped");
    // A new container makes the next listing send the children again, and the earlier presentation
    // objects are disposed.
    docker("create", "--name", ID + "-late2", "busybox:latest", "true");
    host(myProject, "services");
    assertTrue(Disposer.isDisposed(stopped), "the children list sent again replaces every child");
    Map<String, DockerRuntimePresentation> after = new HashMap<>();
    collect(ServiceViewContributor.CONTRIBUTOR_EP_NAME.findExtension(DockerMainServiceViewContributor.class), after);
    assertNotSame(stopped, after.get(ID + "-stopped"));
    // The frontend builds a new object for the node, but its id is the one the backend kept.
    assertEquals(stopped.getUniqueId(), after.get(ID + "-stopped").getUniqueId(), "the backend keeps the node's id");
  }

  /**
   * An empty context and a resumeWith that does nothing are enough here. The test's downstream
   * collector returns at once, so nothing is resumed.
   */
  private static final kotlin.coroutines.Continuation<kotlin.Unit> NO_CONTINUATION = new kotlin.coroutines.Continuation<>() {
    @Override
    public kotlin.coroutines.CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
    }

    @Override
    public void resumeWith(Object result) {
    }
  };

  /**
   * Every service is cast to DockerRuntimeServiceViewContributor and then walked as a contributor
   * itself, so each level of the tree is reached.
   */
  private void collect(ServiceViewContributor<?> contributor, Map<String, DockerRuntimePresentation> nodes) {
    for (Object service : contributor.getServices(myProject)) {
      DockerRuntimeServiceViewContributor node = (DockerRuntimeServiceViewContributor)service;
      nodes.putIfAbsent(node.getPresentation().getPresentableName(), (DockerRuntimePresentation)node.getPresentation());
      collect(node, nodes);
    }
  }

  @Test
  void detailsAsTheViewShowsThem() {
    String server = server(ID + "d", true).getUniqueId().toString();
    // The backend's own view of the container is printed with split mode off, then the switch is
    // set back before the RPC calls.
    System.clearProperty("ide.split.mode");
    String shown = host(myProject, "show " + ID + "d/Containers/" + ID + "-running");
    System.setProperty("ide.split.mode", "true");
    String running = childId(childId(server, "ContainersGroupDto", "Containers"), "DockerApplicationRuntimeDto", ID + "-running");
    String details = host(myProject, UI + "getDetailsPresentation " + running + " @project");
    assertTrue(details.contains("tabs: "), details);
    // Each side's first "tabs:" line is taken as an Optional. Two missing lines would compare
    // equal, which is why a tabs line is required first.
    assertEquals(shown.lines().filter(l -> l.startsWith("tabs:")).findFirst(), details.lines().filter(l -> l.startsWith("tabs:")).findFirst());
    assertFalse(host(myProject, UI + "disposeDetailsPresentation " + running + " @project").contains("error"));
    assertFalse(host(myProject, UI + "getDetailsPresentation " + NOTHING + " @project").contains("tabs:"));
  }

  @Test
  void deleteAsTheViewDoes() throws Exception {
    docker("create", "--name", ID + "-del1", "busybox:latest", "true");
    docker("create", "--name", ID + "-del2", "busybox:latest", "true");
    docker("create", "--name", ID + "-del3", "busybox:latest", "true");
    // Mounting ID-used at /data creates the volume and makes this container its user, so the later
    // volume delete can report it.
    docker("create", "--name", ID + "-user", "-v", ID + "-used:/data", "busybox:latest", "true");
    String server = server(ID + "x", true).getUniqueId().toString();
    host(myProject, "services");
    String containers = childId(server, "ContainersGroupDto", "Containers");
    Map<String, String> ids = ids(host(myProject, UI + "getRuntimeChildrenFlow " + containers + " @project"), "DockerApplicationRuntimeDto");
    // Several ids go in one comma-separated call, one of them not taken from the listing; both
    // listed containers must then be gone.
    host(myProject, UI + "deleteRuntimes " + ids.get(ID + "-del1") + "," + NOTHING + "," + ids.get(ID + "-del2") + " @project");
    // The third container is deleted through the other interface's deleteElements, the same way
    // the view deletes.
    host(myProject, RT + "deleteElements @project " + ids.get(ID + "-del3"));
    String tree = host(myProject, "services");
    for (String name : List.of("-del1", "-del2", "-del3")) assertTrue(line(tree, ID + name).isEmpty(), tree);
    String bridge = childId(childId(server, "NetworksGroupDto", "Networks"), "DockerNetworkRuntimeDto", "bridge");
    // The engine's bridge network cannot be deleted, and the reply says so instead of removing it.
    assertTrue(host(myProject, UI + "deleteRuntimes " + bridge + " @project").contains("[Cannot Delete]"));
    String used = childId(childId(server, "VolumesGroupDto", "Volumes"), "DockerVolumeRuntimeDto", ID + "-used");
    // Waits up to 30 for the confirmation naming the volume's users and answers no, so the volume
    // must still be listed afterwards.
    String asked = hostUntil(myProject, UI + "deleteRuntimes " + used + " @project --answer no", 30, "is used by the containers");
    assertTrue(asked.contains("is used by the containers " + ID + "-user"), asked);
    host(myProject, "services");
    assertTrue(docker("volume", "ls", "-q").lines().anyMatch((ID + "-used")::equals));
  }

  @Test
  void failedDeploymentIsDeferred() throws Exception {
    // An image imported from an exported container filesystem carries no command. Creating a
    // container from it fails with the engine's "No command specified".
    run(List.of("sh", "-c", "H=" + System.getenv("DOCKER_HOST") + "; C=$(docker -H $H create busybox:latest true); " +
                            "docker -H $H export $C | docker -H $H import - " + ID + "-nocmd:1 && docker -H $H rm $C"));
    String server = server(ID + "f", true).getUniqueId().toString();
    host(myProject, "action Docker.CreateContainer \"" + ID + "f/Images/" + ID + "-nocmd:1\" --answer Create... --answer ok");
    host(myProject, "services");
    // The failed creation leaves exactly one deferred runtime as a child of the server.
    Map<String, String> deferred = ids(host(myProject, UI + "getRuntimeChildrenFlow " + server + " @project"), "DockerDeferredRuntimeDto");
    assertEquals(1, deferred.size(), deferred.toString());
    String id = deferred.values().iterator().next();
    assertTrue(host(myProject, DEFERRED + "getJobStatusFlow " + id + " " + server + " @project").contains("Failed(message=") );
    assertTrue(host(myProject, DEFERRED + "getJobStatusFlow " + id + " " + server + " @project").contains("No command specified"));
    assertTrue(host(myProject, DEFERRED + "getStatusFlow " + id + " " + server + " @project").contains("text=Not deployed"));
    assertFalse(host(myProject, DEFERRED + "getStatusFlow " + NOTHING + " " + server + " @project").contains("[rpc]"));
  }

  @Test
  void uiRequestsOnlyWithTheSwitchOn(@TempDir Path other) {
    RemoteServer<DockerCloudConfiguration> server = server(ID + "u", false);
    host(myProject, RT + "getOrCreateConnection @project " + server.getUniqueId());
    host(myProject, RT + "connectToKnownDockerServers @project");
    host(myProject, "services");
    // After connecting, the flow carries an EXPAND request for the server's node, with no name or
    // status.
    assertTrue(host(myProject, UI + "getUiRequestsFlow @project")
                 .contains("UpdatePresentationById(id=" + server.getUniqueId() + ", name=null, status=null, kind=EXPAND)"));
    // With split mode off, a second project's UI request flow prints no [rpc] line even after the
    // same steps.
    System.clearProperty("ide.split.mode");
    Project project = new ProjectImpl(other);
    host(project, RT + "connectToKnownDockerServers @project");
    host(project, "services");
    assertFalse(host(project, UI + "getUiRequestsFlow @project").contains("[rpc]"));
  }

  @Test
  void statusAndRuntimeDtosRoundTrip() {
    DockerStatusDto dto = new DockerStatusDto("Deployed", "Up 3 seconds", null);
    // A status converted to its DTO and back must be equal to the original, and a transition
    // status must survive the opposite trip.
    DockerStatusDto back = DockerRuntimeDtosKt.convertDockerStatusToDto(DockerRuntimeDtosKt.convertDtoToDockerStatus(dto));
    assertEquals(dto, back);
    assertEquals(DockerTransitionStatus.STOPPING, DockerRuntimeDtosKt.convertDtoToDockerStatus(DockerRuntimeDtosKt.convertDockerStatusToDto(DockerTransitionStatus.STOPPING)));
    DockerRuntimeDto runtime = new ComposeApplicationRuntimeDto(UUID.randomUUID().toString(), "web");
    // Encoding goes through the base type's serializer, so the decoded value must come back as the
    // same subclass.
    String json = Json.Default.encodeToString(DockerRuntimeDto.Companion.serializer(), runtime);
    assertEquals(runtime, Json.Default.decodeFromString(DockerRuntimeDto.Companion.serializer(), json));
  }

  @Test
  void eachStubMemberReachesItsBackend() throws Exception {
    // runBlocking lets Java call the suspending resolve. The double cast lets the concrete
    // descriptor be passed where a typed descriptor is expected.
    Object stub = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
      RemoteApiProviderService.INSTANCE.resolve((RemoteApiDescriptor<DockerServerRuntimeRpc>)(RemoteApiDescriptor<?>)DockerServerRuntimeRpcRemoteApiDescriptorImpl.INSTANCE, continuation));
    assertInstanceOf(DockerServerRuntimeRpcClientStub.class, stub);
    for (String method : List.of("getRuntimeStatusFlow " + NOTHING + " @project", "getRuntimeChildrenFlow " + NOTHING + " @project",
                                 "getUiRequestsFlow @project", "getDetailsPresentation " + NOTHING + " @project",
                                 "disposeDetailsPresentation " + NOTHING + " @project", "deleteRuntimes " + NOTHING + " @project")) {
      assertFalse(host(myProject, UI + method).contains("error"), method);
      // For a method taking an id, "nonsense" in its place must be rejected as an invalid UUID.
      // Methods without an id pass through the second operand.
      assertTrue(host(myProject, UI + method.replace(NOTHING, "nonsense")).contains("Invalid UUID") || !method.contains(NOTHING), method);
    }
    for (String method : List.of("deleteElements @project " + NOTHING, "getServerRuntimeFlow @project", "connectToKnownDockerServers @project",
                                 "getDockerServerRuntimeDisposalStatusFlow " + NOTHING + " @project", "getOrCreateConnection @project " + NOTHING)) {
      assertFalse(host(myProject, RT + method).contains("error"), method);
      // Passes only when a method with an id reports Invalid UUID for "nonsense" and a method
      // without one does not.
      assertNotEquals(method.contains(NOTHING), !host(myProject, RT + method.replace(NOTHING, "nonsense")).contains("Invalid UUID"), method);
    }
  }
}
