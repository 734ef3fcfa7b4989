/*
 * Writes a Dockerfile into a fresh temporary project and runs the host's file command on it. That
 * command prints the file type and then each token as line:column, token type, text and colour
 * key. After the tokens come the indented parse tree and any "error at" lines, and the tests
 * search that output for fragments.
 */
package com.intellij.docker.dockerFile;

import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Dockerfile opened as the editor does (the host's `file`): its tokens and colours, its parse tree and errors.
 */
class DockerfileEditingTest {
  /**
   * The project is rooted at the temporary directory, so the bare name given to file resolves to
   * the written file.
   */
  private static String open(String name, String text) throws Exception {
    Path base = Files.createTempDirectory("df");
    Files.writeString(base.resolve(name), text);
    Project project = new ProjectImpl(base);
    return host(project, "file " + name);
  }

  @Test
  void aDockerfileIsColouredAndParsed() throws Exception {
    String out = open("Dockerfile", """
      # base
      ARG BASE=busybox
      FROM ${BASE}:latest
      RUN echo "hi" && mkdir -p /opt \\
          && chmod 644 /opt
      ENTRYPOINT ["sh", "-c"]
      """);
    assertTrue(out.contains("file type: Dockerfile"), out);
    assertTrue(out.contains("1:1 SINGLE_LINE_COMMENT '# base' DOCKER_COMMENTS") && out.contains("3:1 FROM 'FROM' DOCKER_KEYWORD") &&
               out.contains("4:10 STRING_LITERAL '\"hi\"' DOCKER_STRING") && out.contains("5:14 INTEGER_LITERAL '644' DOCKER_NUMBER") &&
               out.contains("6:12 [ '[' DOCKER_BRACKETS") && out.contains("6:17 , ',' DOCKER_COMMA"), out);
    // the continued line is the same instruction's
    assertTrue(out.contains("5:5 && '&&' DOCKER_KEYWORD") && !out.contains("5:5 RUN"), out);
    // The FROM argument's ${BASE} is an ENV_VARIABLE node nested in EVERYTHING, each level
    // indented two spaces more; no "error at" line means the file parsed cleanly.
    assertTrue(out.contains("\n    SIMPLE_COMMAND (DockerFileSimpleCommandImpl) 3:1 'FROM ${BASE}:latest'\n" +
                            "      EVERYTHING (DockerFileEverythingImpl) 3:6 '${BASE}:latest'\n" +
                            "        ENV_VARIABLE (DockerFileEnvVariableImpl) 3:6 '${BASE}'\n") &&
               out.contains("ENTRYPOINT_EXEC_COMMAND (DockerFileEntrypointExecCommandImpl) 6:1 'ENTRYPOINT [\"sh\", \"-c\"]'") &&
               !out.contains("error at"), out);
  }

  @Test
  void anUnclosedExecFormIsASimpleCommandAndAForeignTokenIsSkippedToTheNextInstruction() throws Exception {
    // A name ending in .Dockerfile is parsed as a Dockerfile too. The "(" at 2:10 has no place in
    // a RUN line, and the ENTRYPOINT missing its "]" falls back to a simple command, as does the
    // CMD line after it.
    String out = open("app.Dockerfile", "FROM busybox\nRUN echo (x) | cat\nENTRYPOINT [\"sh\"\nCMD [\"a\"]\n");
    assertTrue(out.contains("error at 2:10: ") && out.contains(" expected, got '('"), out);
    assertTrue(out.contains("SIMPLE_COMMAND (DockerFileSimpleCommandImpl) 3:1 'ENTRYPOINT [\"sh\"'") &&
               out.contains("SIMPLE_COMMAND (DockerFileSimpleCommandImpl) 4:1 'CMD [\"a\"]'") && !out.contains("ENTRYPOINT_EXEC_COMMAND"), out);
    // A first line that is no instruction is reported at 1:1, naming its first word.
    assertTrue(open("Dockerfile", "hello there\nFROM busybox\n").contains("error at 1:1: <simple command> expected, got 'hello'"));
  }
}
