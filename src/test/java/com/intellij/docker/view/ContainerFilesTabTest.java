/*
 * Drives a container's Files tab through the host's text commands and reads back the printed
 * screen. The setup writes /data/plain.txt into a running busybox-ls container and creates a
 * second container that never starts. The single test works through the screen in order: row()
 * turns a name into the row index used by clicks, a RIGHT click expands a folder, ENTER opens a
 * file, and tab() keeps only the tab's own indented lines so that two screens can be compared.
 * Changes made in the container show up only after Refresh, and the stopped container shows a
 * message in place of a tree.
 */
package com.intellij.docker.view;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.TestDocker;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static com.intellij.docker.TestDocker.docker;
import static com.intellij.docker.TestDocker.host;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A container's Files tab from the host's start (busybox-ls, the GNU ls image of scripts/engine.sh): the container's
 * root as a tree, a folder expanded, a file opened read-only, Refresh after a change; a stopped container has no tree.
 */
class ContainerFilesTabTest {
  private static final String ID = "ft" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String SERVER = "files-" + ID;
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  private static Project ourProject;
  private static String ourContainerId;

  @BeforeAll
  static void connect(@TempDir Path dir) throws Exception {
    // The id that run -d returns makes up the root node's text, server:id:/.
    ourContainerId = docker("run", "-d", "--name", ID + "-run", "busybox-ls:latest", "sleep", "600");
    docker("exec", ID + "-run", "sh", "-c", "mkdir /data && echo hello >/data/plain.txt");
    docker("create", "--name", ID + "-stopped", "busybox-ls:latest", "true");
    ourProject = new ProjectImpl(dir);
    ourServer = TestDocker.connect(ourProject, SERVER);
  }

  @AfterAll
  static void cleanUp() throws Exception {
    TestDocker.disconnect(ourProject, ourServer);
    docker("rm", "-f", ID + "-run", ID + "-stopped");
  }

  private static String node(String name) {
    // Quoted so that the node path, server/Containers/name, reaches the host command as one
    // argument.
    return "\"" + SERVER + "/Containers/" + name + "\"";
  }

  /** The tree's row (from 0) whose text is the name. */
  private static int row(String shown, String name) {
    // Skips past "tree:\n" (six characters), so row 0 is the root line; in the first screen, data
    // is row 1 if it is the root's first child.
    List<String> rows = shown.substring(shown.indexOf("tree:\n") + 6).lines().toList();
    for (int i = 0; i < rows.size(); i++) {
      // Trimming removes the indentation, and dropping "- " or "+ " removes the expanded or
      // collapsed marker, so "      + data" matches "data".
      if (rows.get(i).trim().replaceFirst("^[-+] ", "").equals(name)) return i;
    }
    throw new AssertionError(name + " not in " + shown);
  }

  /** The tab's own lines (indented), without the lines that the containers' consoles print meanwhile. */
  private static String tab(String shown) {
    // Console lines that the containers print meanwhile are not indented by two spaces, so
    // dropping them keeps the comparison stable.
    return shown.lines().filter(line -> line.startsWith("  ")).map(line -> line + "\n").collect(Collectors.joining());
  }

  @Test
  void theTabShowsTheRootExpandsAFolderOpensAFileReadOnlyAndRefreshes() throws Exception {
    String root = SERVER + ":" + ourContainerId + ":/";
    String shown = host(ourProject, "show " + node(ID + "-run") + " Files");
    // The root is shown expanded ("- ") and its folders collapsed ("+ "), one indentation level
    // deeper.
    assertTrue(shown.contains("(Refresh)\n  tree:\n    - " + root + "\n") && shown.contains("\n      + data\n") && shown.contains("\n      + etc\n"), shown);

    host(ourProject, "click " + node(ID + "-run") + " Files RIGHT --row " + row(shown, "data"));
    shown = host(ourProject, "show " + node(ID + "-run") + " Files");
    // After RIGHT, data shows as expanded, with plain.txt as an unmarked leaf one level deeper.
    assertTrue(shown.contains("\n      - data\n          plain.txt\n"), shown);

    String opened = host(ourProject, "click " + node(ID + "-run") + " Files ENTER --row " + row(shown, "plain.txt"));
    assertTrue(opened.contains("[editor] docker://" + root + "data/plain.txt (read-only)\n  hello\n"), opened);

    docker("exec", ID + "-run", "sh", "-c", "echo more >/data/later.txt && rm /data/plain.txt");
    // The container has already changed, but the tab still shows what it read before.
    assertEquals(tab(shown), tab(host(ourProject, "show " + node(ID + "-run") + " Files")));
    host(ourProject, "click " + node(ID + "-run") + " Files Refresh");
    shown = host(ourProject, "show " + node(ID + "-run") + " Files");
    // After Refresh, data is still expanded, later.txt appears and plain.txt is gone everywhere in
    // the output.
    assertTrue(shown.contains("\n      - data\n          later.txt\n") && !shown.contains("plain.txt"), shown);

    shown = host(ourProject, "show " + node(ID + "-stopped") + " Files");
    // For the stopped container, the tab's only line is this message.
    assertEquals("  The file browser is available while the container is running\n", tab(shown), shown);
  }
}
