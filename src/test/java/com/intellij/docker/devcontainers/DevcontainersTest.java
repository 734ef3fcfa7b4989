/*
 * Runs the host's devcontainer command against a connected Docker server and checks the resulting
 * container through the docker CLI. It also tests the parsing rules of DevcontainerJsonModel,
 * DockerMount and computeWorkspaceMount directly, without an engine. One project and one server
 * are created before all tests and disconnected after them, so every host call in the class shares
 * that connection. Folder tests build a temporary .devcontainer tree with folder, run the command,
 * and take the new container's id from the printed log with containerId. Each of them removes, in
 * a finally block, the containers, images and volumes it made.
 */
package com.intellij.docker.devcontainers;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.devcontainers.DevcontainerCreatorKt;
import com.intellij.docker.agent.devcontainers.DevcontainerHostService;
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel;
import com.intellij.docker.agent.settings.DockerMount;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.serialization.SerializationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Dev containers from the start: the host's `devcontainer` command on a connected server, with a folder's
 * .devcontainer/devcontainer.json or a git branch's, against the engine and git; the model's rules.
 */
class DevcontainersTest {
  /**
   * Project every host command runs in, created once over an empty temporary directory.
   */
  private static Project project;
  /**
   * Server named dc-server, the name each devcontainer command passes as its first argument.
   */
  private static RemoteServer<DockerCloudConfiguration> server;

  @BeforeAll
  static void connectServer() throws Exception {
    project = new ProjectImpl(Files.createTempDirectory("dc-project"));
    server = connect(project, "dc-server");
  }

  @AfterAll
  static void disconnectServer() {
    // JUnit runs this after all tests, failed ones included, so the server is not left connected.
    disconnect(project, server);
  }

  /**
   * Writes name/.devcontainer/devcontainer.json inside a fresh temporary directory and returns
   * name's folder; because the folder's last segment is exactly name, tests can predict the
   * workspace basename, e.g. "dcimg" gives /workspaces/dcimg. A null dockerfile writes no
   * Dockerfile.
   */
  private static Path folder(String name, String json, String dockerfile) throws Exception {
    // resolve alone creates nothing; the createDirectories call next makes both name and its
    // .devcontainer folder.
    Path dir = Files.createTempDirectory("dc").resolve(name);
    Files.createDirectories(dir.resolve(".devcontainer"));
    Files.writeString(dir.resolve(".devcontainer/devcontainer.json"), json);
    if (dockerfile != null) Files.writeString(dir.resolve(".devcontainer/Dockerfile"), dockerfile);
    return dir;
  }

  /**
   * Takes the word after "[devcontainer] " in the host's output as the container id, using only
   * the first match; the printed text is the assertion message, so a run that made no container
   * fails showing its whole log.
   */
  private static String containerId(String printed) {
    Matcher matcher = Pattern.compile("\\[devcontainer] (\\w+) ").matcher(printed);
    assertTrue(matcher.find(), printed);
    return matcher.group(1);
  }

  /** An image (before the Dockerfile also named), env, appPort, runArgs' --mount and -p, a mount object, onCreateCommand. */
  @Test
  void createFromImageFolder() throws Exception {
    // The Dockerfile ends in RUN false, so a build would fail; a running busybox:latest container
    // therefore shows that the image key is used over build. The leading comment line, the unknown
    // key and the bad capability must not stop the parse.
    Path dir = folder("dcimg", """
      // a comment line
      {
        "image": "busybox:latest",
        "build": { "dockerfile": "Dockerfile" },
        "containerEnv": { "GREETING": "${localEnv:DC_NO_SUCH_VARIABLE:hello}", "WS": "${localWorkspaceFolderBasename}" },
        "appPort": [12346, "127.0.0.1:18081:81"],
        "runArgs": ["--hostname", "dc-img-host", "--mount", "type=volume,source=dc-test-vol,target=/data", "-p", "12345:12345"],
        "mounts": [{ "source": "dc-test-vol2", "target": "/cache", "type": "volume" }],
        "onCreateCommand": { "hello": "echo $GREETING > /tmp/created", "ls": ["sh", "-c", "ls /workspaces > /tmp/ls"] },
        "capAdd": ["SYS_PTRACE", "NOT_A_CAPABILITY"],
        "unknownKey": true
      }
      """, "FROM busybox\nRUN false\n");
    String id = containerId(host(project, "devcontainer dc-server " + dir));
    try {
      // The same value shows up again as the 12347/tcp port binding checked below.
      assertEquals("12347", docker("inspect", "-f", "{{index .Config.Labels \"IDEA_BACKEND_PORT\"}}", id));
      assertEquals("busybox:latest dc-img-host", docker("inspect", "-f", "{{.Config.Image}} {{.Config.Hostname}}", id));
      String env = docker("inspect", "-f", "{{json .Config.Env}}", id);
      // DC_NO_SUCH_VARIABLE is unset, so the default after the second colon, hello, is used; WS
      // becomes the folder's basename.
      assertTrue(env.contains("\"GREETING=hello\"") && env.contains("\"WS=dcimg\""), env);
      String mounts = docker("inspect", "-f", "{{json .HostConfig.Mounts}}", id);
      // The runArgs --mount, the mounts object and the workspace bind all end up as
      // HostConfig.Mounts entries, the last one binding the folder at /workspaces/<basename>.
      assertTrue(mounts.contains("{\"Type\":\"volume\",\"Source\":\"dc-test-vol\",\"Target\":\"/data\"}"), mounts);
      assertTrue(mounts.contains("{\"Type\":\"volume\",\"Source\":\"dc-test-vol2\",\"Target\":\"/cache\"}"), mounts);
      assertTrue(mounts.contains("{\"Type\":\"bind\",\"Source\":\"" + dir + "\",\"Target\":\"/workspaces/dcimg\"}"), mounts);
      String ports = docker("inspect", "-f", "{{json .HostConfig.PortBindings}}", id);
      assertTrue(ports.contains("\"81/tcp\":[{\"HostIp\":\"127.0.0.1\",\"HostPort\":\"18081\"}]") && ports.contains("\"12347/tcp\""), ports);
      assertTrue(ports.contains("\"12346/tcp\":[{\"HostIp\":\"\",\"HostPort\":\"12346\"}]"), ports);
      // Both named onCreateCommand entries ran: the string one through a shell that expanded
      // $GREETING, and the array one listing /workspaces. cat prints the two files in order.
      assertEquals("hello\ndcimg", docker("exec", id, "cat", "/tmp/created", "/tmp/ls"));
      // NOT_A_CAPABILITY is dropped and only SYS_PTRACE reaches the container.
      assertEquals("[\"SYS_PTRACE\"]", docker("inspect", "-f", "{{json .HostConfig.CapAdd}}", id));
      // inspect's .Name begins with a slash, which is cut so the name matches the services line
      // "<name>  [Up".
      assertTrue(host(project, "services").contains(docker("inspect", "-f", "{{.Name}}", id).substring(1) + "  [Up"));
    }
    finally {
      // -v removes only anonymous volumes, so the two named volumes need the separate volume rm.
      docker("rm", "-f", "-v", id);
      docker("volume", "rm", "dc-test-vol", "dc-test-vol2");
    }
  }

  /** A Dockerfile with build args and a target; overrideCommand false keeps the image's command; a Dockerfile up from the folder. */
  @Test
  void createFromDockerfileFolder() throws Exception {
    // Of the three stages, target dev keeps base's /message, written from the MESSAGE build arg,
    // and adds CMD sleep. The other stage's CMD false would exit at once, so a sleeping command
    // shows that both the target and overrideCommand false were honoured.
    Path dir = folder("dcdf", """
      {
        "build": { "dockerfile": "Dockerfile", "args": { "MESSAGE": "built-with-arg" }, "target": "dev" },
        "overrideCommand": false
      }
      """, "FROM busybox AS base\nARG MESSAGE=none\nRUN echo \"$MESSAGE\" > /message\nFROM base AS dev\nCMD [\"sleep\", \"3600\"]\n" +
           "FROM base AS other\nCMD [\"false\"]\n");
    // The build line in the log confirms the Dockerfile path was taken rather than an image pull.
    String printed = host(project, "devcontainer dc-server " + dir);
    assertTrue(printed.contains("[Deploy Log] Building image..."), printed);
    String id = containerId(printed);
    // The image id is read before the try so that finally can remove the built image as well as
    // the container.
    String image = docker("inspect", "-f", "{{.Image}}", id);
    try {
      assertEquals("[\"sleep\",\"3600\"]", docker("inspect", "-f", "{{json .Config.Cmd}}", id));
      assertEquals("built-with-arg", docker("exec", id, "cat", "/message"));
    }
    finally {
      docker("rm", "-f", id);
      docker("rmi", image);
    }
    // a Dockerfile beside the .devcontainer folder, named by a path up from it
    Path up = folder("dcup", "{ \"build\": { \"dockerfile\": \"../Dockerfile\", \"context\": \"..\" } }", null);
    // The Dockerfile sits at the folder's root beside .devcontainer, so "../Dockerfile" with
    // context ".." reaches it from the config's directory.
    Files.writeString(up.resolve("Dockerfile"), "FROM busybox\nRUN echo from-the-parent > /message\n");
    id = containerId(host(project, "devcontainer dc-server " + up));
    image = docker("inspect", "-f", "{{.Image}}", id);
    try {
      assertEquals("from-the-parent", docker("exec", id, "cat", "/message"));
    }
    finally {
      docker("rm", "-f", id);
      docker("rmi", image);
    }
  }

  /** The model of a git branch: .devcontainer alone, at depth 1, then the container; a missing branch gives none. */
  @Test
  void createFromGitBranch() throws Exception {
    Path repo = Files.createTempDirectory("dc-repo");
    Files.createDirectories(repo.resolve(".devcontainer"));
    Files.writeString(repo.resolve(".devcontainer/devcontainer.json"),
                      "{ \"image\": \"busybox:latest\", \"onCreateCommand\": [\"sh\", \"-c\", \"ls -A /workspaces/* > /tmp/ls\"] }");
    Files.writeString(repo.resolve("outside.txt"), "not fetched");
    // main holds .devcontainer and outside.txt, dev points at that same commit, and nojson commits
    // a tree where the config is renamed to other.json. Each command string is split on single
    // spaces, so no argument may contain a space; the -c options give git an identity for commit.
    for (String command : List.of("init -q -b main", "add -A", "-c user.name=t -c user.email=t@t commit -q -m one", "branch dev",
                                  "checkout -q -b nojson", "mv .devcontainer/devcontainer.json .devcontainer/other.json",
                                  "-c user.name=t -c user.email=t@t commit -q -m two")) {
      // Prefixes every split command with git -C <repo>, so each runs inside the repository.
      run(java.util.stream.Stream.concat(java.util.stream.Stream.of("git", "-C", repo.toString()), List.of(command.split(" ")).stream()).toList());
    }
    String printed = host(project, "devcontainer dc-server file://" + repo + " dev");
    assertTrue(printed.contains("[Terminal] git pull --depth=1 origin dev"), printed);
    assertTrue(printed.contains("[Terminal] The devcontainer model is extracted"), printed);
    String id = containerId(printed);
    try {
      // The workspace holds only .devcontainer and .git, so outside.txt was not fetched even
      // though it is in the same commit.
      assertEquals(".devcontainer\n.git", docker("exec", id, "cat", "/tmp/ls"));
    }
    finally {
      docker("rm", "-f", id);
    }

    // For a missing branch, git's own error is forwarded, then the command reports no model and
    // makes no container.
    printed = host(project, "devcontainer dc-server file://" + repo + " no-such-branch");
    assertTrue(printed.contains("couldn't find remote ref no-such-branch"), printed);
    assertTrue(printed.contains("error: no devcontainer model in file://" + repo + " no-such-branch"), printed);
    assertFalse(printed.contains("[devcontainer]"), printed);

    // On nojson the .devcontainer folder exists but holds no devcontainer.json; this is reported
    // and no container is made.
    printed = host(project, "devcontainer dc-server file://" + repo + " nojson");
    assertTrue(printed.contains("[Terminal] Cannot find devcontainer.json"), printed);
    assertFalse(printed.contains("[devcontainer]"), printed);
  }

  /** A folder with neither image nor Dockerfile makes no container; the agent's error comes back. */
  @Test
  void noImageNorDockerfile() throws Exception {
    // Only a name is given: neither image nor build.
    Path dir = folder("dcnone", "{ \"name\": \"nothing\" }", null);
    String printed = host(project, "devcontainer dc-server " + dir);
    // The exception's class and message are passed back unchanged in the error line.
    assertTrue(printed.contains("error: java.lang.IllegalStateException: Any build args is not specified"), printed);
    assertFalse(printed.contains("[devcontainer]"), printed);
  }

  /** The registered project collector reports a devcontainer.json at a content root, and nothing for a project without. */
  @Test
  void usageStatistics() throws Exception {
    // An empty JSON object is enough, since only the file's presence is reported.
    Path with = folder("dcstat", "{}", null);
    // host's output starts with the echoed command "> statistics"; a project rooted at the folder
    // finds .devcontainer/devcontainer.json beneath its content root.
    assertEquals("> statistics\ndevcontainers config.exists\n", host(new ProjectImpl(with), "statistics"));
    // Rooted at .devcontainer itself, the file lies directly in the root instead of under a
    // .devcontainer folder, so nothing is reported.
    assertEquals("> statistics\n", host(new ProjectImpl(with.resolve(".devcontainer")), "statistics"));
  }

  /** The host config is written to and read from the file DEVCONTAINER_CONFIG_PATH names (set by the build). */
  @Test
  void hostConfig() throws Exception {
    // The variable is read through the service's own constant, so the test and the service agree
    // on the path.
    Path file = Path.of(System.getenv(DevcontainerHostService.CONFIG_PATH_ENV));
    Files.deleteIfExists(file);
    // With no file no service is created; once an empty file exists, one is.
    assertNull(DevcontainerHostService.Companion.tryCreateInstance());
    Files.writeString(file, "");
    DevcontainerHostService service = DevcontainerHostService.Companion.tryCreateInstance();
    DevcontainerHostService.Config config = new DevcontainerHostService.Config(
      new DevcontainerHostService.GitConfig("file:///repo", "dev", "/workspaces/repo", true),
      new DevcontainerHostService.PortsForwardingConfig(List.of(8080, 5005)));
    // runBlocking drives the suspend functions from Java by handing its continuation straight
    // through.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> service.writeConfig(config, continuation));
    // Reading after writing gives back an equal Config, a full round trip through the file.
    assertEquals(config, BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> service.readConfig(continuation)));
    // The unknown key "other" makes reading throw SerializationException, so keys the decoder does
    // not know are rejected.
    Files.writeString(file, "{\"gitConfig\": null, \"forwardPorts\": {\"ports\": []}, \"other\": 1}");
    assertThrows(SerializationException.class,
                 () -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> service.readConfig(continuation)));
    Files.delete(file);
  }

  @Test
  void placeholders() {
    // Nothing needs to exist at this path, because it is only substituted into values.
    File source = new File("/src/proj");
    DevcontainerJsonModel model = DevcontainerJsonModel.Companion.fromString("""
      {
        // dropped
        "containerEnv": { "A": "${localWorkspaceFolder}", "B": "${localEnv:SET}", "C": "${env:UNSET:fallback}", "D": "${localEnv:UNSET}",
                          "E": "${localEnv:EMPTY:default}" },
        "forwardPorts": [3000, "4000:4000"]
      }
      """, Map.of("SET", "value", "EMPTY", ""), source);
    // localWorkspaceFolder becomes the source path, and SET comes from the given map. env:UNSET
    // falls back to its default, while localEnv:UNSET, which has no default, is left as written.
    // EMPTY is set to an empty string, which wins over its default.
    assertEquals(Map.of("A", "/src/proj", "B", "value", "C", "fallback", "D", "${localEnv:UNSET}", "E", ""), model.getContainerEnv());
    // Numeric and string ports both come back as strings.
    assertEquals(List.of("3000", "4000:4000"), model.getForwardPorts());
  }

  @Test
  void mounts() {
    // Only the first '=' splits a pair, so source keeps "/a=b"; with no type the mount is a bind
    // and not read-only.
    assertEquals(new DockerMount("/a=b", "/t", "bind", false, null), DockerMount.Companion.fromString("source=/a=b,target=/t"));
    // src and dst are accepted for source and target, and a bare readonly sets the flag true.
    assertEquals(new DockerMount("v", "/t", "volume", true, null), DockerMount.Companion.fromString("type=volume,src=v,dst=/t,readonly"));
    // readonly=false stays false, a missing source gives null, and bind-propagation is kept.
    assertEquals(new DockerMount(null, "/t", "bind", false, "rprivate"),
                 DockerMount.Companion.fromString("target=/t,readonly=false,bind-propagation=rprivate"));
    assertTrue(DockerMount.Companion.fromString("target=/t,ro").getReadonly());
    // A mount without a target throws IllegalStateException.
    assertThrows(IllegalStateException.class, () -> DockerMount.Companion.fromString("source=/a"));
    // The mounts list accepts both string and object entries; a null workspace folder is allowed
    // when no placeholder needs it.
    DevcontainerJsonModel model = DevcontainerJsonModel.Companion.fromString(
      "{ \"mounts\": [\"source=/x,target=/y,type=bind\", { \"target\": \"/z\", \"type\": \"tmpfs\" }] }", Map.of(), null);
    assertEquals(List.of(new DockerMount("/x", "/y", "bind", false, null), new DockerMount(null, "/z", "tmpfs", false, null)),
                 model.getMounts());
  }

  @Test
  void lifecycleShapes() {
    DevcontainerJsonModel model = DevcontainerJsonModel.Companion.fromString("""
      { "onCreateCommand": "echo a && echo b", "postCreateCommand": ["ls", "-l"],
        "postStartCommand": { "one": "echo 1", "two": ["echo", 2] } }
      """, Map.of(), null);
    // A string gives one unnamed Command with the flag true and the whole string as its single
    // element.
    assertEquals(List.of(new DevcontainerJsonModel.LifecycleScript.Command(null, true, List.of("echo a && echo b"))),
                 model.getOnCreateCommand().getCommands());
    // An array gives one unnamed Command with the flag false and its elements unchanged.
    assertEquals(List.of(new DevcontainerJsonModel.LifecycleScript.Command(null, false, List.of("ls", "-l"))),
                 model.getPostCreateCommand().getCommands());
    // An object gives one named Command per key, in the written order, with the flag set by the
    // shape of that value; the number 2 becomes "2".
    assertEquals(List.of(new DevcontainerJsonModel.LifecycleScript.Command("one", true, List.of("echo 1")),
                         new DevcontainerJsonModel.LifecycleScript.Command("two", false, List.of("echo", "2"))),
                 model.getPostStartCommand().getCommands());
  }

  @Test
  void workspaceMount() {
    File source = new File("/src/proj");
    // With neither key, the folder is bound under the given base plus its basename: /src/proj
    // becomes /workspaces/proj.
    DevcontainerJsonModel none = DevcontainerJsonModel.Companion.fromString("{}", Map.of(), source);
    assertEquals(new DockerMount("/src/proj", "/workspaces/proj", "bind", false, null),
                 DevcontainerCreatorKt.computeWorkspaceMount(none, source, "/workspaces"));
    DevcontainerJsonModel both = DevcontainerJsonModel.Companion.fromString(
      "{ \"workspaceMount\": \"source=${localWorkspaceFolder},target=/work,type=bind\", \"workspaceFolder\": \"/work\" }", Map.of(), source);
    // With both keys, the mount's source is substituted to /src/proj, and the target /work gets
    // the basename appended, giving /work/proj.
    assertEquals(new DockerMount("/src/proj", "/work/proj", "bind", false, null),
                 DevcontainerCreatorKt.computeWorkspaceMount(both, source, "/workspaces"));
    DevcontainerJsonModel mountOnly = DevcontainerJsonModel.Companion.fromString("{ \"workspaceMount\": \"target=/work\" }", Map.of(), source);
    // Either key without the other is rejected with the message below naming the missing one.
    assertEquals("`workspaceMount` requires `workspaceFolder` be set",
                 assertThrows(IllegalStateException.class, () -> DevcontainerCreatorKt.computeWorkspaceMount(mountOnly, source, "/w")).getMessage());
    DevcontainerJsonModel folderOnly = DevcontainerJsonModel.Companion.fromString("{ \"workspaceFolder\": \"/work\" }", Map.of(), source);
    assertEquals("`workspaceFolder` requires `workspaceMount` be set",
                 assertThrows(IllegalStateException.class, () -> DevcontainerCreatorKt.computeWorkspaceMount(folderOnly, source, "/w")).getMessage());
  }
}
