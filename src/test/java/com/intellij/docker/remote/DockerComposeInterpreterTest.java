/*
 * Tests the Docker Compose interpreter dialog and its credentials editor. The first test writes
 * two compose files into a temporary folder and answers the host's interpreter command. It checks
 * the service choices from both files together and the id and details built from the files and the
 * chosen service. The second test fills the compose editor for a language contribution inside
 * invokeAndWait and then waits for its status panel to go idle. Both tests delete what they
 * created in finally.
 */
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.host.Answers;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.jetbrains.plugins.remotesdk.ui.StatusPanel;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Docker Compose interpreter added from the host's start: the service list comes from the real
 * docker-compose's config of both files.
 */
class DockerComposeInterpreterTest {
  @Test
  void composeInterpreter() throws Exception {
    // A random id with at most six hex digits names both the temporary folder and the Docker
    // server.
    String id = "ci" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
    Path dir = Files.createTempDirectory(id);
    // The base file defines web and db and the extra file defines api, so the three choices can
    // only come from reading both files.
    Path base = Files.writeString(dir.resolve("docker-compose.yml"), "version: '3'\nservices:\n  web:\n    image: busybox\n  db:\n    image: busybox\n");
    Path extra = Files.writeString(dir.resolve("extra.yml"), "version: '3'\nservices:\n  api:\n    image: busybox\n");
    RemoteServer<DockerCloudConfiguration> server = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), id);
    RemoteServersManager.getInstance().addServer(server);
    try {
      // The answer joins the files with ";", while the resulting id joins them with "," in the
      // same order.
      String files = base + ";" + extra;
      // The answers pick the server, the compose files and the service db.
      String out = host(new ProjectImpl(dir), "interpreter \"Docker Compose\" --answer " + id + " --answer \"" + files + "\" --answer db");
      assertTrue(out.contains("  choices: [api, db, web]\n"), out);
      assertTrue(out.contains("id: docker-compose://" + base + "," + extra + ":db/\ndetails: Docker Compose (db at " + base + ", " + extra + ")"), out);
      assertTrue(out.contains("loaded: id docker-compose://" + base + "," + extra + ":db/, the same credentials"), out);
    }
    finally {
      RemoteServersManager.getInstance().removeServer(server);
      Files.delete(base);
      Files.delete(extra);
      Files.delete(dir);
    }
  }

  /** A language with no compose contribution: typing the files starts nothing that stays under way (slip 4). */
  @Test
  void editorWithoutContribution() throws Exception {
    // Only a base file with one service is written, since this test checks the status panel and
    // not the service list.
    Path dir = Files.createTempDirectory("ci");
    Path base = Files.writeString(dir.resolve("docker-compose.yml"), "version: '3'\nservices:\n  web:\n    image: busybox\n");
    StatusPanel status = new StatusPanel();
    // The contribution returns itself from getLanguageContribution.
    CredentialsLanguageContribution<Object> language = new CredentialsLanguageContribution<>() {
      @Override
      public Object getLanguageContribution() {
        return this;
      }
    };
    try {
      // The editor is built and filled inside invokeAndWait, and its answers, "-" then the base
      // file's path, are queued before fill reads them.
      ApplicationManager.getApplication().invokeAndWait(() -> {
        DockerComposeCredentialsEditor editor = new DockerComposeCredentialsEditor(null, language, status);
        Answers.add("-");
        Answers.add(base.toString());
        ShowSettingsUtil.fill(editor.getMainPanel(), false);
      });
      // awaitIdle must report no unfinished status work within 5000 ms.
      assertTrue(status.awaitIdle(5_000));
    }
    finally {
      // Leftover answers are cleared so they cannot reach a later test's dialog.
      Answers.clear();
      Files.delete(base);
      Files.delete(dir);
    }
  }
}
