/*
 * Runs the registry RPC API through the host's command line against the registry named by the
 * docker.test.registry property, which defaults to localhost:5000. The first test pushes an image
 * with the docker CLI and registers a Docker server. It then adds a registry account and reads
 * namespaces, repositories and tags down to one tag, and pulls that tag. The second test adds an
 * account, renames it and removes it, and checks the event flow and the registry manager along the
 * way. Both tests build their names from ID, so several runs can share one registry.
 */
package com.intellij.docker.registry;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static com.intellij.docker.TestDocker.hostUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The registry tree's backend as the split API's RPC reaches it: a registry added, its namespaces, repositories and
 * tags read from the local registry, a tag pulled from its node into a terminal; a registry edited and removed.
 */
class DockerRegistryTreeTest {
  /**
   * Every RPC command begins with this prefix, and its trailing space separates it from the method
   * name appended after it.
   */
  private static final String API = "rpc com.intellij.docker.splitApi.registry.DockerRegistryApi ";
  private static final String REGISTRY = System.getProperty("docker.test.registry", "localhost:5000");
  /**
   * nanoTime modulo 0xFFFFFF leaves at most six hex digits, so ID is "t" plus up to six digits,
   * e.g. 0x1a2b3c gives t1a2b3c. The same value serves as server name, account name and namespace.
   */
  private static final String ID = "t" + Long.toHexString(System.nanoTime() % 0xFFFFFF);

  @Test
  void treeOfTheLocalRegistryAndPull(@TempDir Path dir) throws Exception {
    // The image is tagged and pushed under the namespace ID, then removed locally, so the later
    // pull must download it again; the "Downloaded newer image" assertion relies on that removal.
    docker("tag", "busybox:latest", REGISTRY + "/" + ID + "/tree:7");
    docker("push", "-q", REGISTRY + "/" + ID + "/tree:7");
    docker("rmi", REGISTRY + "/" + ID + "/tree:7");
    // The Docker server that the pull runs on has the same name as the registry account added
    // below.
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), ID);
    server.getConfiguration().setApiUrl(System.getenv("DOCKER_HOST"));
    RemoteServersManager.getInstance().addServer(server);
    Project project = new ProjectImpl(dir);
    // The answers fill the add-registry dialog in order: account name, address, then "-" for the
    // remaining two prompts.
    host(project, API + "addRegistry @project --answer " + ID + " --answer " + REGISTRY + " --answer - --answer -");
    // A namespace id joins the account name and the namespace with "/", here ID/ID because the
    // push used the namespace ID.
    assertTrue(host(project, API + "getDockerNamespaces " + ID).contains("DockerRegistryNamespaceDto(id=" + ID + "/" + ID + ", name=" + ID + ")"));
    assertTrue(host(project, API + "getDockerRepositories " + ID + " " + ID + "/" + ID).contains("name=tree)"));
    // Tag queries take the account, the namespace id and the repository id, and a tag id is the
    // repository id with ":7" appended.
    assertTrue(host(project, API + "getDockerTags " + ID + " " + ID + "/" + ID + " " + ID + "/tree").contains("id=" + ID + "/tree:7"));
    // The pull writes into a terminal, so its output is read with hostUntil until the "Status: "
    // line that docker pull prints at its end, with the limit 60.
    String pulled = hostUntil(project, API + "pullActionPerformed @project " + ID + "/tree:7 " + ID, 60, "Status: ");
    assertTrue(pulled.contains("] Status: Downloaded newer image for " + REGISTRY + "/" + ID + "/tree:7"), pulled);
    // The pulled copy is removed again, and the server is disconnected before it is removed from
    // the manager.
    docker("rmi", REGISTRY + "/" + ID + "/tree:7");
    host(project, "action RemoteServers.DisconnectServer " + ID);
    RemoteServersManager.getInstance().removeServer(server);
  }

  @Test
  void addEditRemove(@TempDir Path dir) {
    Project project = new ProjectImpl(dir);
    host(project, API + "addRegistry @project --answer " + ID + "a --answer " + REGISTRY + " --answer - --answer -");
    // The account is renamed from ID+"a" to ID+"b" by answering the edit dialog's first prompt.
    host(project, API + "editRegistry @project " + ID + "a --answer " + ID + "b");
    String events = host(project, API + "getDockerRegistryFlow");
    // The Refreshed event carries the old id ID+"a" while its DTO already holds the new id ID+"b".
    assertTrue(events.contains("Refreshed(id=" + ID + "a, registry=DockerRegistryDto(id=" + ID + "b"), events);
    host(project, API + "removeRegistry " + ID + "b");
    // A removed account must answer a namespace query with no "[rpc]" output.
    assertFalse(host(project, API + "getDockerNamespaces " + ID + "b").contains("[rpc]"));
    // The regex covers both the old and the new name, so neither may remain in the manager.
    assertFalse(DockerRegistryManager.getInstance().getRegistries().stream().anyMatch(r -> r.getName().matches(ID + "[ab]")));
  }
}
