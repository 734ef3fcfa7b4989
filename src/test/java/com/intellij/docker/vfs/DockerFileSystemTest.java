/*
 * Checks DockerFileSystem against one running busybox-ls container and one created but never
 * started. The connect step fills the running container with test files: a mounted file that
 * carries an ACL, a name with quotes and spaces, symlinks that are absolute, relative or reach
 * above the root, and the folders late and gone. It then connects a server and finds that
 * container's DockerApplicationRuntime among the connection's deployments. All tests share the
 * static fields and one file system, so a listing read in one test stays cached for the others.
 * Each test names files as the server, the container id and a path inside the container.
 */
package com.intellij.docker.vfs;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.TestDocker;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.host.HostMain;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileAttributes;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.intellij.docker.TestDocker.docker;
import static org.junit.jupiter.api.Assertions.*;

/**
 * DockerFileSystem's rules on real containers (busybox-ls, the GNU ls image of scripts/engine.sh): the ls lines it reads
 * (quoted names, symlinks, the total line, a mode with an ACL marker), where symlinks lead, contents and their errors,
 * refresh, a stopped container.
 */
class DockerFileSystemTest {
  /**
   * nanoTime modulo 0xFFFFFF, written in hex, gives at most six hex digits, so each run gets its
   * own container and server names, and cleanUp removes the containers by those names.
   */
  private static final String ID = "fs" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String SERVER = "vfs-" + ID;
  private static RemoteServer<DockerCloudConfiguration> ourServer;
  private static Project ourProject;
  private static DockerFileSystem ourFileSystem;
  private static String ourRoot;

  @BeforeAll
  static void connect(@TempDir Path dir) throws Exception {
    // a file with an ACL, in a folder the container mounts: its ls line has the '+' marker
    Path acl = Files.createDirectories(dir.resolve("acl"));
    Files.writeString(acl.resolve("granted.txt"), "acl\n");
    TestDocker.run(List.of("setfacl", "-m", "u:1234:r", acl.resolve("granted.txt").toString()));
    // The bind mount shows the host file with the ACL under /acl, and the returned id becomes part
    // of ourRoot.
    String id = docker("run", "-d", "--name", ID + "-run", "-v", acl + ":/acl", "busybox-ls:latest", "sleep", "600");
    // Traced from /data/sub, rel's ../plain.txt lands on /data/plain.txt, while above's ../../../x
    // climbs past /data and / and so leaves the container's root.
    docker("exec", ID + "-run", "sh", "-c", "mkdir -p /data/sub /late /gone && echo gone >/gone/g.txt && echo hello >/data/plain.txt && echo quoted >'/data/say \"hi\" now.txt'" +
                                            " && ln -s /data/plain.txt /data/abs && ln -s ../plain.txt /data/sub/rel && ln -s ../../../x /data/sub/above");
    // Created but never started, so it serves as the stopped container for
    // aStoppedContainerHasNoRoot.
    docker("create", "--name", ID + "-stopped", "busybox-ls:latest", "true");
    ourProject = new ProjectImpl(dir.resolve("project"));
    ourServer = TestDocker.connect(ourProject, SERVER);
    ourFileSystem = new DockerFileSystem(runtime(ID + "-run"));
    // A root such as "vfs-fs1a2b3c:<id>:/" takes relative paths directly, as in
    // file("data/plain.txt").
    ourRoot = SERVER + ":" + id + ":/";
  }

  @AfterAll
  static void cleanUp() throws Exception {
    // The server is disconnected before its containers are removed.
    TestDocker.disconnect(ourProject, ourServer);
    docker("rm", "-f", ID + "-run", ID + "-stopped");
  }

  private static DockerApplicationRuntime runtime(String container) {
    HostMain.settle();
    for (Deployment deployment : ServerConnectionManager.getInstance().getConnection(ourServer).getDeployments()) {
      // Docker reports container names with a leading slash, so the wanted name is prefixed with
      // "/" before comparing.
      if (deployment.getRuntime() instanceof DockerApplicationRuntime runtime && ("/" + container).equals(runtime.getContainerName())) return runtime;
    }
    throw new AssertionError("no runtime of " + container);
  }

  private static VirtualFile file(String path) {
    // Returns null for a path the file system does not find, which the refresh test relies on.
    return ourFileSystem.findFileByPath(ourRoot + path);
  }

  @Test
  void lsLinesGiveTheNamesUnquotedWithTheirKindsAndSizesAndNoTotal() {
    assertNotNull(ourFileSystem.getRoot());
    // The list must match exactly in this order: the quoted name must come back unquoted, and a
    // "total" line would add an extra entry.
    assertEquals(List.of("abs", "plain.txt", "say \"hi\" now.txt", "sub"), List.of(ourFileSystem.list(file("data"))));
    FileAttributes plain = ourFileSystem.getAttributes(file("data/plain.txt"));
    // 6 is "hello" plus its newline; on failure the message prints the length that was read.
    assertTrue(!plain.isDirectory() && !plain.isSymLink() && plain.length == 6, String.valueOf(plain.length));
    assertTrue(ourFileSystem.isDirectory(file("data/sub")));
    assertTrue(ourFileSystem.isSymLink(file("data/abs")) && !ourFileSystem.isDirectory(file("data/abs")));
    // The quotes and spaces inside the name do not split the path, so the parent is still data.
    assertEquals("data", file("data/say \"hi\" now.txt").getParent().getName());
    // slip 10: the mode "-rw-r--r--+" of a file with an ACL
    assertEquals(List.of("granted.txt"), List.of(ourFileSystem.list(file("acl"))));
    assertTrue(ourFileSystem.exists(file("acl/granted.txt")));
  }

  @Test
  void symlinksLeadUnderTheContainersRootAndNotAboveIt() {
    assertEquals(ourRoot + "data/plain.txt", ourFileSystem.resolveSymLink(file("data/abs")));
    assertEquals(ourRoot + "data/plain.txt", ourFileSystem.resolveSymLink(file("data/sub/rel")));
    // A link that leaves the container's root resolves to null, and so does a plain file that is
    // not a link.
    assertNull(ourFileSystem.resolveSymLink(file("data/sub/above")));
    assertNull(ourFileSystem.resolveSymLink(file("data/plain.txt")));
  }

  @Test
  void contentsOfAFileButNotOfAFolderASymlinkOrAFileGone() throws Exception {
    assertEquals("quoted\n", new String(ourFileSystem.contentsToByteArray(file("data/say \"hi\" now.txt")), StandardCharsets.UTF_8));
    IOException folder = assertThrows(IOException.class, () -> ourFileSystem.contentsToByteArray(file("data/sub")));
    assertEquals("Cannot get the contents of docker://" + ourRoot + "data/sub", folder.getMessage());
    assertThrows(IOException.class, () -> ourFileSystem.contentsToByteArray(file("data/abs")));
    // The VirtualFile is looked up while the file still exists, so the read that follows hits a
    // file removed underneath it.
    VirtualFile gone = file("gone/g.txt");
    docker("exec", ID + "-run", "rm", "/gone/g.txt");
    assertThrows(IOException.class, () -> ourFileSystem.contentsToByteArray(gone));
  }

  @Test
  void whatWasReadStaysUntilRefresh() throws Exception {
    // This lookup reads the empty late folder, and that result stays cached after the file is
    // written, so the second lookup is still null.
    assertNull(file("late/late.txt"));
    docker("exec", ID + "-run", "sh", "-c", "echo late >/late/late.txt");
    assertNull(file("late/late.txt"));
    ApplicationManager.getApplication().invokeAndWait(() -> ourFileSystem.refresh(true));
    // An empty invokeAndWait returns only after the events queued ahead of it have run, which
    // includes any work the refresh posted.
    ApplicationManager.getApplication().invokeAndWait(() -> { });
    assertEquals("late\n", new String(file("late/late.txt").contentsToByteArray(), StandardCharsets.UTF_8));
  }

  @Test
  void aStoppedContainerHasNoRoot() {
    // A new file system built on the stopped container's runtime has no root at all.
    assertNull(new DockerFileSystem(runtime(ID + "-stopped")).getRoot());
  }
}
