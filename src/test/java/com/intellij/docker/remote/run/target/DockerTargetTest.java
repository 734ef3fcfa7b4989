package com.intellij.docker.remote.run.target;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.docker.remote.run.runtime.WrappedNotFoundException;
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration;
import com.intellij.docker.remote.run.target.configuration.wizard.DockerTargetIntrospectable;
import com.intellij.execution.Platform;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.intellij.docker.TestDocker.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Docker run target against the real engine and registry: the new-target wizard and runs on a target through the
 * host's `target new` and `target run`; the rules of the request's volumes, the image name a build leaves, the image's
 * Env, and the pull-and-retry of a container's image.
 */
class DockerTargetTest {
  private static final String ID = "tg" + Long.toHexString(System.nanoTime() % 0xFFFFFF);
  private static final String REGISTRY_IMAGE = "localhost:5000/" + ID + "/box:1";

  /** Built with no tag, the target names the image by the ID the engine reports; the language step introspects it. */
  @Test
  void newTargetBuiltWithoutTag() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.writeString(base.resolve("Dockerfile"), "FROM busybox:latest\nENV PATH=\"/bin:/x y\" " + ID + "=1\n");
    Project project = new ProjectImpl(base);
    RemoteServer<DockerCloudConfiguration> server = connect(project, ID);
    String imageId = null;
    try {
      String out = host(project, "target new docker --language shell --answer " + ID + " --answer - --answer - --answer Dockerfile");
      assertTrue(out.contains("Build completed"), out);
      imageId = out.replaceAll("(?s).*imageTag=\"(sha256:[0-9a-f]+)\".*", "$1");
      assertTrue(imageId.startsWith("sha256:"), out);
      assertTrue(out.contains("target '" + imageId + "' kept") && out.contains("language runtime: shell home=\"/root\" path=\"/bin:/x y\""), out);
      // the introspection's container is gone
      assertEquals("", docker("ps", "-a", "-q", "--filter", "ancestor=" + imageId));
    }
    finally {
      if (imageId != null && imageId.startsWith("sha256:")) docker("rmi", imageId);
      disconnect(project, server);
    }
  }

  /** An engine that does not answer ends the build page with its message, as a failed build does. */
  @Test
  void anEngineThatDoesNotAnswerEndsTheBuildPage() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.writeString(base.resolve("Dockerfile"), "FROM busybox:latest\n");
    RemoteServer<DockerCloudConfiguration> dead = RemoteServersManager.getInstance().createServer(DockerCloudType.getInstance(), ID + "-dead");
    dead.getConfiguration().setApiUrl("tcp://127.0.0.1:9");
    RemoteServersManager.getInstance().addServer(dead);
    try {
      String out = host(new ProjectImpl(base), "target new docker --answer " + ID + "-dead --answer - --answer - --answer Dockerfile");
      assertTrue(out.contains("Cannot connect to the Docker daemon at tcp://127.0.0.1:9. Is the docker daemon running?") &&
                 out.contains("kept: dockerServerName=\"" + ID + "-dead\""), out);
    }
    finally {
      RemoteServersManager.getInstance().removeServer(dead);
    }
  }

  /**
   * A Dockerfile below its context folder takes a file from that folder, in both builds: the target's (its context
   * folder, here the project's) and a dev container's ({@code "context": ".."}).
   */
  @Test
  void aDockerfileBelowItsContextFolderTakesAFileFromIt() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.createDirectories(base.resolve(".devcontainer"));
    Files.writeString(base.resolve("top.txt"), "top " + ID);
    Files.writeString(base.resolve(".devcontainer/Dockerfile"), "FROM busybox:latest\nCOPY top.txt /top.txt\n");
    Files.writeString(base.resolve(".devcontainer/devcontainer.json"), "{\"build\": {\"dockerfile\": \"Dockerfile\", \"context\": \"..\"}}");
    Project project = new ProjectImpl(base);
    RemoteServer<DockerCloudConfiguration> server = connect(project, ID);
    String tag = ID + "-context:1";
    try {
      host(project, "target new docker --answer " + ID + " --answer - --answer - --answer .devcontainer/Dockerfile --answer . --answer " + tag);
      assertEquals("top " + ID, docker("run", "--rm", tag, "cat", "/top.txt"));
      String created = host(project, "devcontainer " + ID + " " + base);
      assertTrue(created.contains("[devcontainer] "), created);
      String id = created.replaceAll("(?s).*\\[devcontainer] (\\w+) .*", "$1");
      String image = docker("inspect", "-f", "{{.Image}}", id);
      try {
        assertEquals("top " + ID, docker("exec", id, "cat", "/top.txt"));
      }
      finally {
        docker("rm", "-f", id);
        docker("rmi", "-f", image);
      }
    }
    finally {
      if (!docker("images", "-q", tag).isEmpty()) docker("rmi", tag);
      disconnect(project, server);
    }
  }

  /** A pulled target runs a command: upload, download, a bound port, env, the output and the exit code. */
  @Test
  void runOnPulledTarget() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.createDirectories(base.resolve("data"));
    Files.writeString(base.resolve("data/index.html"), "page " + ID);
    Project project = new ProjectImpl(base);
    RemoteServer<DockerCloudConfiguration> server = connect(project, ID);
    pushRegistryImage();
    try {
      String created = host(project, "target new docker --answer " + ID + " --answer - --answer press --answer " + REGISTRY_IMAGE);
      assertTrue(created.contains("Pull completed") && created.contains("imageTag=\"" + REGISTRY_IMAGE + "\" buildNotPull=\"false\""), created);
      String name = created.replaceAll("(?s).*target '([^']+)' kept.*", "$1");
      String out = host(project, "target run " + name + " -v " + base.resolve("data") + ":/data -d /out:res.txt -p 80 -e K=" + ID +
                                 " -- sh -c \"echo made > /out/res.txt; httpd -p 80 -h /data; wget -q -O - http://127.0.0.1/index.html; echo; echo $K >&2; sleep 2; exit 3\"");
      assertTrue(out.contains("upload " + base.resolve("data") + ":/data -> /data/"), out);
      assertTrue(out.matches("(?s).*port 80 -> 170\\d\\d\n.*"), out);
      assertTrue(out.contains("[stdout] page " + ID) && out.contains("[stderr] " + ID) && out.contains("exit code: 3"), out);
      assertTrue(out.contains("downloaded /out:res.txt: made"), out);
    }
    finally {
      docker("rmi", REGISTRY_IMAGE);
      disconnect(project, server);
    }
  }

  /** Uploads of one root share its volume, files of one folder one binding; a volume with no root gets one of its own. */
  @Test
  void requestVolumes() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.createDirectories(base.resolve("a"));
    Files.createDirectories(base.resolve("b"));
    for (String file : List.of("a/1.txt", "a/2.txt", "b/3.txt")) Files.writeString(base.resolve(file), file);
    DockerRemoteRequest request = new DockerRemoteRequest(new DockerTargetEnvironmentConfiguration(), new TargetPlatform(Platform.UNIX, TargetPlatform.Arch.x64bit));
    TargetEnvironmentRequest.Volume root = request.createUploadRoot("/up", false);
    assertSame(root, request.createUploadRoot("/up", true));
    TargetValue<String> one = root.createUpload(base.resolve("a/1.txt").toString());
    TargetValue<String> two = root.createUpload(base.resolve("a/2.txt").toString());
    TargetValue<String> three = root.createUpload(base.resolve("b/3.txt").toString());
    TargetEnvironmentRequest.Volume noRoot = request.createUploadRoot(null, false);
    assertTrue(noRoot.getRemoteRoot().matches("/tmp/[0-9a-f-]+/2/"), noRoot.getRemoteRoot());
    List<DockerVolumeBinding> bindings = request.prepareAgentVolumes(new ProgressIndicator() {
      @Override
      public void setText(String text) {
      }

      @Override
      public void setIndeterminate(boolean indeterminate) {
      }

      @Override
      public void setFraction(double fraction) {
      }
    });
    // by folder: a and b, each under its own index
    assertEquals(2, bindings.size());
    String a = one.getTargetValue().blockingGet(0);
    assertTrue(a.matches("/up/[01]/a/1\\.txt"), a);
    assertEquals(a.replace("1.txt", "2.txt"), two.getTargetValue().blockingGet(0));
    assertTrue(three.getTargetValue().blockingGet(0).matches("/up/[01]/b/3\\.txt"));
  }

  /** The image's Env is read element by element: a value may hold spaces and "="; the script runs in the container. */
  @Test
  void introspectedEnvAndScript() throws Exception {
    Path base = Files.createTempDirectory(ID);
    Files.writeString(base.resolve("Dockerfile"), "FROM busybox:latest\nENV A=\"x y\" B=\"k=v=w\"\n");
    docker("build", "-t", ID + "-env:1", base.toString());
    RemoteServer<DockerCloudConfiguration> server = connect(new ProjectImpl(base), ID);
    try {
      RemoteDockerRuntime runtime = RemoteDockerRuntime.create(server.getConfiguration(), null);
      DockerTargetIntrospectable introspectable = new DockerTargetIntrospectable(runtime, runtime.findImageByName(ID + "-env:1"));
      assertEquals("x y", introspectable.getEnvironmentVariable("A"));
      assertEquals("k=v=w", introspectable.getEnvironmentVariable("B"));
      assertEquals("k=v=w x y", introspectable.promiseExecuteScript("echo $B $A").get(60, TimeUnit.SECONDS).trim());
    }
    finally {
      docker("rmi", ID + "-env:1");
      disconnect(new ProjectImpl(base), server);
    }
  }

  /** A missing image is pulled once and the container made; when the retry fails too, that failure propagates. */
  @Test
  void createWithPullImage() throws Exception {
    RemoteServer<DockerCloudConfiguration> server = connect(new ProjectImpl(Files.createTempDirectory(ID)), ID);
    pushRegistryImage();
    try {
      RemoteDockerRuntime runtime = RemoteDockerRuntime.create(server.getConfiguration(), null);
      DockerAgentDeploymentConfig config = new DockerAgentDeploymentConfig.Adapter() {
        @Override
        public String getImageName() {
          return REGISTRY_IMAGE;
        }

        @Override
        public String[] getCommand() {
          return new String[]{"true"};
        }

        @Override
        public boolean isCreateContainerOnly() {
          return true;
        }
      };
      AtomicInteger initialized = new AtomicInteger();
      assertThrows(WrappedNotFoundException.class,
                   () -> RemoteDockerApplicationRuntime.createWithImageInitialization(runtime, config, initialized::incrementAndGet));
      assertEquals(1, initialized.get());
      RemoteDockerApplicationRuntime container = RemoteDockerApplicationRuntime.createWithPullImage(runtime, config);
      assertEquals("true", docker("inspect", "-f", "{{index .Config.Cmd 0}}", container.getContainerId()));
      container.removeContainer();
    }
    finally {
      docker("rmi", REGISTRY_IMAGE);
      disconnect(new ProjectImpl(Files.createTempDirectory(ID)), server);
    }
  }

  /** An image in the local registry that the engine does not hold; busybox keeps its one tag. */
  private static void pushRegistryImage() throws Exception {
    docker("tag", "busybox:latest", REGISTRY_IMAGE);
    docker("push", REGISTRY_IMAGE);
    docker("rmi", REGISTRY_IMAGE);
  }
}
