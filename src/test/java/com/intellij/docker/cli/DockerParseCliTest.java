/*
 * Tests two ways of reading docker run options. The first is the full import: answers for the
 * options dialog are queued, a connector set not to connect still hands back a runtime instance,
 * and that instance parses the options and reports through a callback. The second calls the run
 * parser directly on a fresh command config. The import test then reads the JSON file the import
 * wrote back with Jackson, and compares it with the settings the callback returned. Parser errors
 * must reach the test as a failed future and leave no JSON file behind.
 */
package com.intellij.docker.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.PropagationMode;
import com.github.dockerjava.api.model.Ports;
import com.intellij.docker.DockerAgentPathMapperImpl;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerServerRuntimeInstance;
import com.intellij.docker.agent.CreateContainerCmdConfig;
import com.intellij.docker.agent.cli.model.CliParserBase;
import com.intellij.docker.agent.cli.model.DockerRunCliParser;
import com.intellij.docker.agent.fix.FixedCreateContainerCmdConfig;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.host.Answers;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.impl.runtime.ServerTaskExecutorImpl;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Importing docker run options as the run configuration editor does (no engine is reached), and the parser's rules.
 */
class DockerParseCliTest {
  /**
   * JUnit gives each test its own directory. The project, the env and label files and the JSON
   * output all live in it, so tests that use the same file names do not collide.
   */
  @TempDir
  Path myDir;

  /** The options dialog's answers, then a connection that does not connect parses them; the callback's settings. */
  private DockerAgentContainerConfig importOptions(String options, String jsonPath) throws Exception {
    Project project = new ProjectImpl(myDir);
    DockerParseCliConfigImpl config = new DockerParseCliConfigImpl();
    // The queued answers are consumed in this order: the options text first, then the path of the
    // JSON settings file to write.
    Answers.add(options);
    Answers.add(jsonPath);
    // editConfigurable returns true only when the dialog was accepted; without that, config would
    // hold no options to parse.
    assertTrue(ShowSettingsUtil.getInstance().editConfigurable(project, new DockerParseCliConfigurable(config, project)));
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    // Not connecting keeps the test away from any engine, yet connected still fires with a runtime
    // instance able to parse options.
    configuration.setDoNotConnect(true);
    // The callbacks report asynchronously, so their outcome travels through this future. A parse
    // success completes it with the settings, a parse error fails it with
    // IllegalArgumentException, and a connection error fails it with IllegalStateException.
    CompletableFuture<DockerAgentContainerConfig> result = new CompletableFuture<>();
    DockerCloudType.getInstance().createConnector(configuration, new ServerTaskExecutorImpl()).connect(new ServerConnector.ConnectionCallback<>() {
      @Override
      public void connected(ServerRuntimeInstance<DockerDeploymentConfiguration> instance) {
        ((DockerServerRuntimeInstance)instance).parseCliOptions(config, new DockerAgentPathMapperImpl(project), new DockerParseCliCallback() {
          @Override
          public void succeeded(DockerAgentContainerConfig containerConfig) {
            result.complete(containerConfig);
          }

          @Override
          public void errorOccurred(String errorMessage) {
            result.completeExceptionally(new IllegalArgumentException(errorMessage));
          }
        });
      }

      @Override
      public void errorOccurred(String errorMessage) {
        result.completeExceptionally(new IllegalStateException(errorMessage));
      }
    });
    // get wraps either failure in ExecutionException, which the error test unwraps with getCause.
    // The 30-second bound turns a callback that never fires into a TimeoutException rather than a
    // hang.
    return result.get(30, TimeUnit.SECONDS);
  }

  /**
   * Writes each line with a line separator and replaces any earlier file of that name. It returns
   * the path so the path can be spliced into an options string.
   */
  private Path file(String name, String... lines) throws Exception {
    return Files.write(myDir.resolve(name), Arrays.asList(lines));
  }

  /**
   * Runs the parser alone, with no dialog or connector, so an IllegalOptionException reaches the
   * caller directly.
   */
  private static CreateContainerCmdConfig parse(String... options) throws Exception {
    CreateContainerCmdConfig cmd = new CreateContainerCmdConfig();
    new DockerRunCliParser().parse(cmd, options);
    return cmd;
  }

  @Test
  void importWritesTheSettingsTheDeploymentReadsAndHandsThemBack() throws Exception {
    // The env file mixes a comment, a blank line, a value with leading spaces and a bare name. The
    // assertion below expects only B=2 and PATH from it, the bare name taking its value from this
    // process's environment.
    Path env = file("env", "# comment", "", "  B=2", "PATH");
    Path labels = file("labels", "k=v", "# comment", "x=1");
    File json = myDir.resolve("settings.json").toFile();
    DockerAgentContainerConfig config =
      importOptions("-e A=1 --env-file " + env + " --label-file " + labels + " -v /h:/c -p 8080:80", json.getPath());

    // read back as the deployment reads it (012 DockerAgentDeploymentImpl)
    ObjectMapper mapper = new ObjectMapper();
    // The same JSON is read as two classes: the plain config yields one bind, while the Fixed
    // config's binds come back null.
    CreateContainerCmdConfig read = mapper.readValue(json, CreateContainerCmdConfig.class);
    assertNull(mapper.readValue(json, FixedCreateContainerCmdConfig.class).getBinds());
    // The inline -e variable comes first, then the env file's entries in file order: A=1, B=2,
    // then PATH with this process's value.
    assertArrayEquals(new String[]{"A=1", "B=2", "PATH=" + System.getenv("PATH")}, read.getEnv());
    assertEquals(Map.of("k", "v", "x", "1"), read.getLabels());
    // A bind given without a mode is written with read-write, so /h:/c becomes /h:/c:rw.
    assertEquals("[/h:/c:rw]", Arrays.toString(read.getBinds()));
    // -p 8080:80 names no protocol, so the key is tcp port 80, and its first binding's host port
    // spec is the string 8080.
    assertEquals("8080", read.getPortBindings().getBindings().get(ExposedPort.tcp(80))[0].getHostPortSpec());

    // The callback returns the same options in the editor's model: the variable names in order,
    // the first volume's host path, and the host port as a number rather than a string.
    assertEquals("A B PATH", String.join(" ", Arrays.stream(config.getEnvVars()).map(v -> v.getName()).toList()));
    assertEquals("/h", config.getVolumeBindings()[0].getHostPath());
    assertEquals(8080, config.getPortBindings()[0].getHostPort());
  }

  @Test
  void errorsOfTheParserReachTheCallback() throws Exception {
    String json = myDir.resolve("settings.json").toString();
    // Each pair is an option string and a fragment its error message must contain: an unknown
    // flag, a link with two colons, and a volume mode that is not recognised.
    for (String[] optionAndError : new String[][]{{"--bogus", "Unrecognized option: --bogus"},
                                                  {"--link a:b:c", "Error parsing option 'link' value: 'a:b:c'"},
                                                  {"-v /h:/c:bogus", "invalid mode: bogus"}}) {
      ExecutionException e = assertThrows(ExecutionException.class, () -> importOptions(optionAndError[0], json));
      // The cause is the IllegalArgumentException the parse callback made from the parser's
      // message; that message also serves as the assertion's failure text.
      assertTrue(e.getCause().getMessage().contains(optionAndError[1]), e.getCause().getMessage());
    }
    // All three attempts share this JSON path, and a rejected import writes nothing, so the file
    // is still absent.
    assertFalse(new File(json).exists());
  }

  @Test
  void memoryUnitsAndDetachAfterAttach() throws Exception {
    // Size suffixes are binary: 512m is 512 × 1024 × 1024 = 536870912 bytes, and 1G is 1024³ =
    // 1073741824 bytes.
    CreateContainerCmdConfig cmd = parse("-m", "512m", "--memory-swap", "1G", "-a", "stdout", "-d");
    assertEquals(536870912L, cmd.getHostConfig().getMemory());
    assertEquals(1073741824L, cmd.getHostConfig().getMemorySwap());
    // -d given after -a stdout clears the attachment, so both stdout and stdin end up unattached.
    assertFalse(cmd.isAttachStdout());
    assertFalse(cmd.isAttachStdin());
    // A size with no suffix is taken as bytes.
    assertEquals(1024L, parse("-m", "1024").getHostConfig().getMemory());
  }

  @Test
  void linksVolumesAndPorts() throws Exception {
    CreateContainerCmdConfig cmd = parse("--link", "db", "--link", "db:alias", "-v", "/data", "-v", "/h:/c:ro,rshared",
                                         "-p", "127.0.0.1:8080:80/udp");
    // A link with no alias takes the container name as its alias, so db becomes db:db.
    assertEquals("[db:db, db:alias]", Arrays.toString(cmd.getHostConfig().getLinks()));
    // A -v with a single path declares a volume and adds no bind.
    assertEquals("[/data]", Arrays.toString(cmd.getVolumes()));
    Bind bind = cmd.getHostConfig().getBinds()[0];
    // The mode list ro,rshared splits into an access mode and a propagation mode.
    assertEquals("/h:/c:ro", bind.getPath() + ":" + bind.getVolume().getPath() + ":" + bind.getAccessMode());
    assertEquals(PropagationMode.RSHARED, bind.getPropagationMode());
    // The /udp suffix selects the udp exposed port, and the leading address becomes the binding's
    // host IP.
    Ports.Binding port = cmd.getHostConfig().getPortBindings().getBindings().get(ExposedPort.udp(80))[0];
    assertEquals("127.0.0.1:8080", port.getHostIp() + ":" + port.getHostPortSpec());
  }

  @Test
  void labelFileKeysMustBeSetAndWithoutWhitespace() throws Exception {
    // Each pair is a bad label-file line and the text the parser's message must end with. In each
    // file, a valid line comes before the bad one.
    for (String[] lineAndError : new String[][]{{"=v", "key cannot be empty for the value = 'v'"},
                                                {"a b=1", "key 'a b' contains whitespaces"}}) {
      // The same file name is rewritten on each pass, replacing the previous contents.
      Path labels = file("labels", "ok=1", lineAndError[0]);
      CliParserBase.IllegalOptionException e =
        assertThrows(CliParserBase.IllegalOptionException.class, () -> parse("--label-file", labels.toString()));
      assertTrue(e.getMessage().endsWith(lineAndError[1]), e.getMessage());
    }
  }
}
