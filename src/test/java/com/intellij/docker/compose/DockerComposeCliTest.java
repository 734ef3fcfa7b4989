/*
 * Runs the docker-compose program found on the path to read its version, expects every kind of
 * failure to come back as an IOException, and checks how parsed versions order. The first test
 * expects version 1.29.2 to be installed.
 */
package com.intellij.docker.compose;

import com.intellij.docker.compose.cli.DockerComposeCli;
import com.intellij.docker.compose.commands.DockerComposeVersion;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The compose tool's version, read from the real docker-compose and compared as releases are.
 */
class DockerComposeCliTest {
  @Test
  void theInstalledToolsVersionIsReadAndParsed() throws IOException {
    // getVersion returns the raw version text, which parse then turns into numbers and a
    // qualifier.
    String version = DockerComposeCli.INSTANCE.getVersion("docker-compose", null);
    assertEquals(new DockerComposeVersion(1, 29, 2, null), DockerComposeVersion.Companion.parse(version));
  }

  @Test
  void anotherProgramOrOutputIsAnIOException() {
    // echo prints back text that holds no version, so getVersion fails with this message. false
    // exits non-zero, and a missing program cannot be started at all.
    assertEquals("Could not find version in docker-compose output",
                 assertThrows(IOException.class, () -> DockerComposeCli.INSTANCE.getVersion("echo", null)).getMessage());
    assertThrows(IOException.class, () -> DockerComposeCli.INSTANCE.getVersion("false", null));
    assertThrows(IOException.class, () -> DockerComposeCli.INSTANCE.getVersion("/no/such/program", null));
  }

  @Test
  void versionsCompareByNumberThenAReleaseAfterItsQualifiers() {
    // Parts compare as numbers, not as text, so 10 ranks above 9.
    assertTrue(DockerComposeVersion.Companion.parse("1.10.0").compareTo(DockerComposeVersion.Companion.parse("1.9.0")) > 0);
    // A release ranks above its own release candidate, whose qualifier keeps the leading hyphen.
    assertTrue(DockerComposeVersion.Companion.parse("1.25.0").compareTo(DockerComposeVersion.Companion.parse("1.25.0-rc2")) > 0);
    assertEquals("-rc2", DockerComposeVersion.Companion.parse("1.25.0-rc2").getQualifier());
    // Text without dotted numbers parses to null rather than throwing.
    assertNull(DockerComposeVersion.Companion.parse("v2"));
  }
}
