/*
 * Tests the static helpers in DockerUtil that classify engine error messages, turn them into
 * RemoteSdkException, and map local paths through path mappings. It also tests the PHP
 * contribution's credential summary, and saving Docker Compose credentials to XML and loading them
 * back through the credentials type's handler. Each test builds its own inputs and shares no
 * state.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.docker.remote.php.DockerCredentialsPhpContribution;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.remote.ext.RemoteCredentialsHandler;
import org.jdom.Element;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Docker interpreters' helpers for language plug-ins: the kinds of the engine's errors, the
 * PHP plug-in's summary of Docker credentials; Docker Compose credentials kept and read back.
 */
class DockerRemoteUtilTest {
  @Test
  void errorKinds() {
    // Two daemon messages: a missing image, and a command that is not in the container's PATH.
    String missing = "Error response from daemon: No such image: app:1";
    String notInPath = "Cannot start container 4f2a: [8] System error: exec: \"lang\": executable file not found in $PATH";
    assertTrue(DockerUtil.isNoSuchImageCause(missing));
    assertTrue(DockerUtil.isAbsentInPathCause(notInPath));
    // A "not found in $PATH" message does not count as "no such file", so the two kinds stay
    // apart.
    assertFalse(DockerUtil.isNoSuchFileCause(notInPath));
    assertTrue(DockerUtil.isNoSuchFileCause("System error: exec: \"/a\": no such file or directory"));
    // A missing image becomes a message naming the image passed in, here app:1.
    assertEquals("Docker image \"app:1\" could not be found",
                 assertThrows(RemoteSdkException.class, () -> DockerUtil.propagateNotFoundException(new ServerRuntimeException(missing), "app:1")).getMessage());
    // a container that cannot start tells why, without the daemon's prefix
    assertEquals("System error: exec: \"lang\": executable file not found in $PATH",
                 assertThrows(RemoteSdkException.class, () -> DockerUtil.propagateNotFoundException(new ServerRuntimeException(notInPath), "app:1")).getMessage());
    // propagateInternalServerErrorException keeps the message as it is.
    assertEquals("other", assertThrows(RemoteSdkException.class,
                                       () -> DockerUtil.propagateInternalServerErrorException(new ServerRuntimeException("other"))).getMessage());
  }

  /** A local path as the engine sees it: through the first mapping that holds it, folded; else as it is. */
  @Test
  void enginePaths() {
    // A single mapping from /home/u to /hosthome.
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    DockerPathMappingImpl mapping = new DockerPathMappingImpl();
    mapping.setLocalPath("/home/u");
    mapping.setVirtualMachinePath("/hosthome");
    configuration.getPathMappings().add(mapping);
    // The path is normalized first, /home/u/p/./lib/../src to /home/u/p/src, then the mapped
    // prefix is swapped, giving /hosthome/p/src.
    assertEquals("/hosthome/p/src", DockerUtil.toDockerEnginePath(configuration, "/home/u/p/./lib/../src"));
    // /home/user2 starts with the characters /home/u but lies outside that folder, so it stays
    // unchanged. The mapping matches whole path segments.
    assertEquals("/home/user2/p", DockerUtil.toDockerEnginePath(configuration, "/home/user2/p"));
    // A relative path matches no mapping and comes back as it is.
    assertEquals("rel/p", DockerUtil.toDockerEnginePath(configuration, "rel/p"));
  }

  @Test
  void phpSummary() {
    DockerCredentialsHolder credentials = new DockerCredentialsHolder();
    credentials.setImageName("php:8");
    DockerCredentialsPhpContribution contribution = new DockerCredentialsPhpContribution();
    StringBuilder summary = new StringBuilder();
    // Each call appends to the same builder. The first, with no account name, adds only the image
    // line, and the second adds the account line before it.
    contribution.collectSettings(credentials, summary);
    credentials.setAccountName("Docker");
    contribution.collectSettings(credentials, summary);
    assertEquals("Docker Image: php:8\nDocker Account Name: Docker\nDocker Image: php:8\n", summary.toString());
    assertNotNull(contribution.validate(credentials));
  }

  /** Compose credentials (its editor is not built yet) go to XML and back whole: files in order, environment. */
  @Test
  void composeCredentialsRoundTrip() {
    DockerComposeCredentialsHolder credentials = DockerComposeCredentialsType.getInstance().createCredentials();
    credentials.setAccountName("Docker");
    credentials.setComposeFilePaths(List.of("/p/docker-compose.yml", "/p/docker-compose.override.yml"));
    credentials.setComposeServiceName("web");
    credentials.setEnvs(EnvironmentVariablesData.create(Map.of("MODE", "dev"), false));
    RemoteCredentialsHandler handler = DockerComposeCredentialsType.getInstance().getHandler(credentials);
    assertEquals("docker-compose:///p/docker-compose.yml,/p/docker-compose.override.yml:web/", handler.getId());
    // The handler writes into a new element, which a fresh holder then loads.
    Element saved = new Element("credentials");
    handler.save(saved);
    DockerComposeCredentialsHolder loaded = new DockerComposeCredentialsHolder();
    DockerComposeCredentialsType.getInstance().getHandler(loaded).load(saved);
    // The file list keeps its order, and the environment keeps its values and its false
    // pass-parent flag.
    assertEquals(credentials.getComposeFilePaths(), loaded.getComposeFilePaths());
    assertEquals(Map.of("MODE", "dev"), loaded.getEnvs().getEnvs());
    assertFalse(loaded.getEnvs().isPassParentEnvs());
    // The loaded credentials produce the same id as the originals.
    assertEquals(handler.getId(), DockerComposeCredentialsType.getInstance().getHandler(loaded).getId());
  }
}
