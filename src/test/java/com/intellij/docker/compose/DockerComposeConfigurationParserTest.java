/*
 * Tests three compose configuration parsers. The pure parser picks a v1 or v2 bean from a YAML
 * text's version key. The tool-based parser runs docker-compose on files. The caching parser is
 * wrapped around a counting parser that records each list of paths it is asked for and can be told
 * to fail. The cache tests set file modification times explicitly and count how often the cache
 * falls through to that parser. Each test gets a fresh temp directory, which is emptied and
 * removed afterwards.
 */
package com.intellij.docker.compose;

import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposePort;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.configuration.beans.parse.CachingDockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeConfigurationParserUtil;
import com.intellij.docker.compose.configuration.beans.parse.PureDockerComposeConfigurationParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The compose parsers' rules: version dispatch, environment forms, the tool's failure, the cache. */
class DockerComposeConfigurationParserTest {
  /**
   * Created per test in setUp and deleted in tearDown. tearDown removes only the files directly
   * inside it, so tests must not create subfolders here.
   */
  private Path myDir;

  @BeforeEach
  void setUp() throws IOException {
    myDir = Files.createTempDirectory("compose-parse");
  }

  @AfterEach
  void tearDown() throws IOException {
    try (var files = Files.list(myDir)) {
      for (Path file : files.toList()) Files.delete(file);
    }
    Files.delete(myDir);
  }

  private static DockerComposeConfiguration parse(String yaml) throws IOException {
    // Parses YAML text in memory, with no files and no external tool.
    return PureDockerComposeConfigurationParser.getInstance().parseBean(new StringReader(yaml));
  }

  @Test
  void versionDispatch() throws IOException {
    // With no version key, the top-level keys are the services and the bean is v1.
    assertEquals(List.of("web"), List.copyOf(((DockerComposeConfigurationV1)parse("web:\n  image: busybox\n")).getServices().keySet()));
    // Versions 2.x and 3.x both give a v2 bean; 4.0 is rejected with an IOException.
    assertEquals("2.1", ((DockerComposeConfigurationV2)parse("version: '2.1'\nservices:\n  a:\n    image: x\nnetworks: {}\n")).getVersion());
    assertEquals(List.of("b"), List.copyOf(((DockerComposeConfigurationV2)parse("version: '3.7'\nservices:\n  b:\n    ports: ['80']\n")).getServices().keySet()));
    IOException error = assertThrows(IOException.class, () -> parse("version: '4.0'\nservices: {}\n"));
    assertTrue(error.getMessage().contains("Unsupported docker compose configuration version: 4.0"), error.getMessage());
  }

  @Test
  void environmentListMapOrNeither() throws IOException {
    String head = "version: '3'\nservices:\n  a:\n    environment: ";
    // In list form each entry splits at its first '=', so B=x=y keeps x=y as the value; in map
    // form the number 1 comes back as the string 1.
    assertEquals(Map.of("A", "1", "B", "x=y"), environment(head + "['A=1', 'B=x=y']\n"));
    assertEquals(Map.of("A", "1"), environment(head + "{A: 1}\n"));
    // A plain scalar is neither a list nor a map, so it is rejected.
    IOException error = assertThrows(IOException.class, () -> parse(head + "A=1\n"));
    assertTrue(error.getMessage().contains("Environment is expected to be either dictionary or list"), error.getMessage());
  }

  private static Map<String, String> environment(String yaml) throws IOException {
    return ((DockerComposeConfigurationV2)parse(yaml)).getServices().get("a").getEnvironment().getVariables();
  }

  @Test
  void majorVersion() {
    // Only a major.minor string yields a major part; three parts or a leading letter give null.
    assertEquals("3", DockerComposeConfigurationParserUtil.getMajorVersion("3.7"));
    assertNull(DockerComposeConfigurationParserUtil.getMajorVersion("3.7.1"));
    assertNull(DockerComposeConfigurationParserUtil.getMajorVersion("v3"));
  }

  @Test
  void failingToolGivesItsStderr() throws IOException {
    // The unclosed bracket makes the YAML invalid, so docker-compose fails when asked for the
    // config.
    Path bad = Files.writeString(myDir.resolve("docker-compose.yml"), "version: '3'\nservices:\n  x: [\n");
    // newInstance gives the tool-based parser, which takes file paths rather than text.
    IOException error = assertThrows(IOException.class, () -> DockerComposeConfigurationParser.newInstance().parseBean(List.of(bad.toString())));
    // The message opens with a fixed line, then carries the tool's standard error, where the YAML
    // parser's ParserError appears.
    assertTrue(error.getMessage().startsWith("Process `docker-compose config` failed.\n"), error.getMessage());
    assertTrue(error.getMessage().contains("ParserError"), error.getMessage());
  }

  /** An underlying parser that counts its reads and fails while told to. */
  private static final class Counting implements DockerComposeConfigurationParser {
    /**
     * One entry per fall-through to this parser, holding the paths it was given. Tests use it to
     * count cache misses and to see which files were read.
     */
    final List<List<String>> reads = new ArrayList<>();
    boolean fail;

    @Override
    public DockerComposeConfiguration parseBean(List<String> paths) throws IOException {
      reads.add(paths);
      if (fail) throw new IOException("failed " + paths);
      // Returns a fresh bean on each call, so assertSame and assertNotSame can tell a cached
      // result from a new read.
      return new DockerComposeConfigurationV1();
    }

    @Override
    public Object getEssentialInfoForCaching() {
      return "tool";
    }
  }

  @Test
  void cache() throws IOException {
    Path a = Files.writeString(myDir.resolve("a.yml"), "");
    Path b = Files.writeString(myDir.resolve("b.yml"), "");
    // Explicit modification times keep the comparisons independent of the clock; a is set newer
    // than b.
    assertTrue(a.toFile().setLastModified(2_000_000) && b.toFile().setLastModified(1_000_000));
    Counting underlying = new Counting();
    CachingDockerComposeConfigurationParser parser = new CachingDockerComposeConfigurationParser(underlying);
    DockerComposeConfiguration first = parser.parseBean(List.of(a.toString()));
    // An unchanged file is served from the cache: the same object, and still only one read.
    assertSame(first, parser.parseBean(List.of(a.toString())));
    assertEquals(1, underlying.reads.size());
    // a newer file is read again
    assertTrue(a.toFile().setLastModified(3_000_000));
    // Raising a's modification time makes the cache read it again.
    assertNotSame(first, parser.parseBean(List.of(a.toString())));
    // other files are read afresh, even when not newer (slip 2)
    parser.parseBean(List.of(b.toString()));
    // The last recorded read is exactly the list holding b, so a's cached entry was not reused for
    // it.
    assertEquals(List.of(b.toString()), underlying.reads.get(underlying.reads.size() - 1));
    // a failure is rethrown until a file changes
    underlying.fail = true;
    assertTrue(b.toFile().setLastModified(4_000_000));
    // The fourth read fails, after b's modification time was raised.
    IOException failure = assertThrows(IOException.class, () -> parser.parseBean(List.of(b.toString())));
    underlying.fail = false;
    // With the parser working again but b unchanged, the cached failure is rethrown as the same
    // exception object, and no read happens.
    assertSame(failure, assertThrows(IOException.class, () -> parser.parseBean(List.of(b.toString()))));
    assertTrue(b.toFile().setLastModified(5_000_000));
    parser.parseBean(List.of(b.toString()));
    // The five reads are: a, a after its change, b, b's failure, and b after its second change.
    // The rethrown failure added no read.
    assertEquals(5, underlying.reads.size());
  }

  /** A file missing when a failure was cached and made later is read (slip 3). */
  @Test
  void fileMadeAfterFailure() throws IOException {
    Path a = Files.writeString(myDir.resolve("a.yml"), "");
    String later = myDir.resolve("later.yml").toString();
    Counting underlying = new Counting();
    CachingDockerComposeConfigurationParser parser = new CachingDockerComposeConfigurationParser(underlying);
    underlying.fail = true;
    // later.yml does not exist yet when this failure is cached.
    assertThrows(IOException.class, () -> parser.parseBean(List.of(a.toString(), later)));
    underlying.fail = false;
    Files.writeString(Path.of(later), "");
    // Creating the missing file counts as a change, so the now-working parser is consulted and
    // returns a bean.
    assertNotNull(parser.parseBean(List.of(a.toString(), later)));
  }

  @Test
  void port() {
    // The string form is kept as given, including a host IP and a port range.
    assertEquals("127.0.0.1:8000-8010:80", new DockerComposePort("127.0.0.1:8000-8010:80").getStringValue());
    assertEquals("80", new DockerComposePort("80").getStringValue());
    // When built from parts, a null host IP is left out: host port 9000 and container port 90 give
    // 9000:90.
    assertEquals("9000:90", new DockerComposePort(null, 9000, 90).getStringValue());
    // Four colon-separated parts are more than a port definition can have.
    assertThrows(IllegalArgumentException.class, () -> new DockerComposePort("a:1:2:3"));
  }
}
