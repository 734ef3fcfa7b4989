/*
 * Checks that the helpers container is made once and then reused. An anonymous subclass of the
 * creator supplies one temporary root holding a script, adds one env entry, and counts each call
 * to getHelpersRoots as a build. The test asks twice for the container through a runtime connected
 * to the engine. It then reads the container's Env and the copied script back with plain docker
 * commands. The finally block removes the container and image by the names the test expects, then
 * disconnects.
 */
package com.intellij.docker.remote.run;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The helpers image is built once per IDE build from the helper roots, and its container, made once, is reused.
 */
class DockerHelpersImageCreatorTest {
  /**
   * A prefix taken from the clock, used for the temporary folder, the image and container names
   * and the server, so that cleanup can find each of them by name.
   */
  private static final String ID = "hl" + Long.toHexString(System.nanoTime() % 0xFFFFFF);

  @Test
  void helpersContainerReused() throws Exception {
    Path roots = Files.createTempDirectory(ID);
    Files.writeString(roots.resolve("helper.sh"), "echo " + ID);
    AtomicInteger builds = new AtomicInteger();
    DockerHelpersImageCreator creator = new DockerHelpersImageCreator(ID + "-helpers", "com.example." + ID, "/opt/helpers", "HELPERS", "helpers") {
      @Override
      protected List<File> getHelpersRoots() {
        // This counter stands for the number of builds. The assertion that it is 1 fails if the
        // second lookup reads the roots again.
        builds.incrementAndGet();
        return List.of(roots.toFile());
      }

      @Override
      protected void fillEnv(Map<String, String> env) {
        // The entry is expected in the container's Env, which is checked below through docker
        // inspect.
        env.put("MADE", ID);
      }
    };
    Project project = new ProjectImpl(roots);
    RemoteServer<DockerCloudConfiguration> server = connect(project, ID);
    // The image name the test expects the creator to produce; cleanup removes it by the same name.
    String image = ID + "-helpers:HOST-1.0";
    try {
      RemoteDockerRuntime runtime = RemoteDockerRuntime.create(server.getConfiguration(), null);
      String first = creator.getHelpersContainer(runtime).getContainerId();
      assertEquals(first, creator.getHelpersContainer(runtime).getContainerId());
      assertEquals(1, builds.get());
      // The Go template prints each Env entry on its own line, so the entry is found among the
      // others.
      assertTrue(docker("inspect", "-f", "{{range .Config.Env}}{{println .}}{{end}}", first).contains("MADE=" + ID));
      // Runs a throwaway container from the image (--rm removes it afterwards) and reads the
      // script from /opt/helpers, the folder passed to the constructor.
      assertEquals("echo " + ID, docker("run", "--rm", image, "cat", "/opt/helpers/helper.sh"));
    }
    finally {
      // The container goes first, because the engine refuses to remove an image that a container
      // still uses.
      docker("rm", "-f", ID + "-helpers_HOST-1.0");
      docker("rmi", image);
      disconnect(project, server);
    }
  }
}
