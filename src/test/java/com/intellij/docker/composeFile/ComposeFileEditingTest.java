/*
 * Writes YAML as docker-compose.yml in a fresh temp project, runs the host's file command on it,
 * and checks the text the command prints. That text covers the services index, the references from
 * names to their declarations, the problems found and, when a position is given, completion at
 * that line and column. COMPOSE holds two YAML documents, so the tests can tell the first
 * document's declarations from the second's. The image test first pushes a tagged image to a
 * registry at localhost:5000 and points Docker Hub search at a locally started server.
 */
package com.intellij.docker.composeFile;

import com.intellij.docker.registry.search.DockerSearch;
import com.intellij.host.DockerHubStandIn;
import com.intellij.host.ProjectImpl;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compose files opened as the editor does (the host's `file`): which YAML is one, the references between its names,
 * the checks, link and completion of `image:`.
 */
class ComposeFileEditingTest {
  private static final String COMPOSE = """
    version: "3.8"
    services:
      web:
        image: nginx:alpine
        depends_on: [db, nope]
        networks:
          - front
        volumes:
          - data:/data
          - ./site:/site
      db:
        image: acme/db
        depends_on:
          - web
    networks:
      front:
    volumes:
      data:
    ---
    services:
      other:
        depends_on: [other]
    """;

  private static String open(String text, String... completeAt) throws Exception {
    Path base = Files.createTempDirectory("cf");
    Files.writeString(base.resolve("docker-compose.yml"), text);
    // The optional line:column asks the host for completion at that place. Each call creates a new
    // directory and a new project.
    return host(new ProjectImpl(base), "file docker-compose.yml" + (completeAt.length == 0 ? "" : " --complete " + completeAt[0]));
  }

  @Test
  void onlyYamlWithTopLevelVersionAndServicesIsAComposeFile() throws Exception {
    // The file is opened twice, once for each check, each time in its own directory.
    assertTrue(open(COMPOSE).contains("index docker.compose.services: [") && open(COMPOSE).contains("type: docker-compose:"));
    // The first text has services but no version; the second has a version but no services key.
    // Neither is indexed or checked, so even the image name containing a space raises no problem.
    for (String notCompose : new String[]{"services:\n  web:\n    depends_on: [db]\n  db:\n    image: \"a b\"\n",
                                           "version: \"3\"\nx-services:\n  web: {}\n"}) {
      String out = open(notCompose);
      assertTrue(out.contains("index docker.compose.services: []\nreferences:\nproblems:\n"), out);
    }
  }

  @Test
  void namesResolveToTheFirstDocumentsDeclarationsAndCompletionSkipsTheEnclosingOne() throws Exception {
    String out = open(COMPOSE);
    assertTrue(out.contains("5:18 'db' -> line 11 'db:'") && out.contains("5:22 'nope' -> unresolved") &&
               out.contains("7:9 'front' -> line 16 'front:'") && out.contains("9:9 'data' -> line 18 'data:'") &&
               out.contains("14:9 'web' -> line 3 'web:'"), out);
    // a host path names no volume; the second document's services are not declarations
    assertFalse(out.contains("10:9") || out.contains("'./site"), out);
    assertTrue(out.contains("22:18 'other' -> unresolved"), out);
    // keys that take any name refer to themselves; fixed keys get no reference
    assertTrue(out.contains("3:3 'web' -> line 3 'web:'") && out.contains("16:3 'front' -> line 16 'front:'") && !out.contains("4:5 'image'"), out);
    // Completion at 5:19 offers only db, leaving out web, the service whose list this is. At
    // 14:10, inside db's list, web is offered and db is not.
    assertTrue(open(COMPOSE, "5:19").contains("completion at 5:19 'db': [db]"));
    assertTrue(open(COMPOSE, "14:10").contains("completion at 14:10 'web': [web]"));
  }

  @Test
  void imageValuesAreCheckedLinkedAndCompleted() throws Exception {
    // A name unique to this run, so repositories pushed to the registry by earlier runs do not
    // match the completion.
    String id = "cf" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
    docker("tag", "busybox:latest", "localhost:5000/" + id + "/app:1");
    docker("push", "-q", "localhost:5000/" + id + "/app:1");
    docker("rmi", "localhost:5000/" + id + "/app:1"); // the registry keeps it; busybox keeps its one tag
    System.setProperty("docker.hub.standin.registry", "http://localhost:5000");
    // Both properties are set before the file is opened; the search URL points at the hub server
    // started here.
    System.setProperty(DockerSearch.HUB_URL_PROPERTY, DockerHubStandIn.start());
    String out = open("""
      version: "3"
      services:
        a:
          image: "busybox nginx"
        b:
          image: Bad//Name
        c:
          image: ${REGISTRY}/app:${TAG}
        d:
          image: nginx:alpine
        e:
          image: acme/app
        f:
          image: localhost:5000/app
        g:
          image: %s
      """.formatted(id));
    assertTrue(out.contains("4:12 '\"busybox nginx\"': Only one image can be named here") &&
               out.contains("6:12 'Bad//Name': Invalid image reference format"), out);
    // Values built from variable substitutions, and valid references, raise no problem.
    assertFalse(out.contains("8:12 '${REGISTRY}/app:${TAG}':") || out.contains("10:12 'nginx:alpine':") || out.contains("12:12 'acme/app':"), out);
    assertTrue(out.contains("10:12 'nginx' -> https://registry.hub.docker.com/_/nginx") &&
               out.contains("12:12 'acme/app' -> https://registry.hub.docker.com/r/acme/app") && !out.contains("14:12"), out);
    // The caret sits right after the id, at column 12 plus the id's length, so completion lists
    // the pushed repository id/app.
    String completed = open("version: \"3\"\nservices:\n  g:\n    image: " + id + "\n",
                            "4:" + (12 + id.length()));
    assertTrue(completed.contains("': [" + id + "/app]"), completed);
  }
}
