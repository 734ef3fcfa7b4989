/*
 * Builds and reuses a Docker image and container that hold helper files, so other containers can
 * mount them. getHelpersContainer is the main path: it derives the image tag and container name
 * from the running IDE build string, builds the image if it is missing, and reuses a container
 * with the derived name if one exists; otherwise it creates one with environment entries from
 * fillEnv. Subclasses supply the copied directories through getHelpersRoots. Both volume accessors
 * go through getHelpersContainer, so calling either may build an image or create a container.
 */
package com.intellij.docker.remote.run;

import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.service.commands.SharedVolume;
import com.intellij.docker.remote.DockerProcessUtil;
import com.intellij.docker.remote.run.runtime.DockerAgentBuildImageConfig;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public abstract class DockerHelpersImageCreator {
  private final String myImageName;
  private final String myLabel;
  private final String myWorkingDirectory;
  private final String myWorkingDirectoryEnv;
  private final String myServiceName;

  public DockerHelpersImageCreator(@NotNull String imageName,
                                   @NotNull String label,
                                   @NotNull String workingDirectory,
                                   @NotNull String workingDirectoryEnv,
                                   @NotNull String serviceName) {
    myImageName = imageName;
    myLabel = label;
    myWorkingDirectory = workingDirectory;
    myWorkingDirectoryEnv = workingDirectoryEnv;
    myServiceName = serviceName;
  }

  /**
   * Hook run just before a new container's config is made; the default adds nothing, and every
   * entry put here becomes an environment variable of the created container.
   */
  protected void fillEnv(@NotNull final Map<String, String> env) {}

  @NotNull
  public DockerVolumesFrom[] getHelpersContainerVolumesFrom(@NotNull final RemoteDockerRuntime dockerRuntime)
    throws IOException, ServerRuntimeException {
    // Resolving the container here may build the image and create the container first.
    final String containerId = getHelpersContainer(dockerRuntime).getContainerId();
    // A single read-only entry, so containers mounting the helpers can read them but not change
    // them.
    final DockerVolumesFrom[] result = {new DockerVolumesFrom() {
      public String getContainerId() {
        return containerId;
      }
      public boolean isReadOnly() {
        return true;
      }
    }};
    return result;
  }

  @NotNull
  public SharedVolume getHelpersContainerSharedVolume(@NotNull final RemoteDockerRuntime dockerRuntime) throws IOException, ServerRuntimeException {
    String helpersImage = getImageName();
    String containerID = getHelpersContainer(dockerRuntime).getContainerId();
    // Built from the service name plus an underscore plus the build string, whereas
    // getHelpersContainer names its container from the image name.
    String containerName = myServiceName + "_" + getBuildVersion();
    final SharedVolume sharedVolume = new SharedVolume(helpersImage, containerID, myWorkingDirectory, myServiceName, containerName);
    return sharedVolume;
  }

  /**
   * Synchronized so two threads sharing this instance cannot both find no container and both build
   * or create one.
   */
  @NotNull
  public synchronized RemoteDockerApplicationRuntime getHelpersContainer(@NotNull final RemoteDockerRuntime dockerRuntime)
    throws IOException, ServerRuntimeException {
    // With image name "h" and build string B this yields image "h:B" and container "h_B", so each
    // IDE build gets its own image and container.
    String tag = getBuildVersion();
    final String imageName = myImageName + ":" + tag;
    final String containerName = myImageName + "_" + tag;
    // The image must exist before the lookup, since a found container is returned without this
    // check.
    ensureHelpersImagePresent(dockerRuntime, imageName, tag);
    final RemoteDockerApplicationRuntime container = dockerRuntime.findContainerByName(containerName);
    // An existing container with the derived name is returned as it is, without checking its state
    // or settings.
    if (container != null) return container;

    final String[] command = getShContainerCommand();
    Map<String, String> env = new HashMap<>();
    fillEnv(env);
    final DockerAgentDeploymentConfigImpl dockerDeploymentConfig = new DockerAgentDeploymentConfigImpl(imageName, null).withEnvs(env);
    dockerDeploymentConfig
      .withContainerName(containerName)
      .withCommand(command);
    // the image is rebuilt if it disappears before the container gets created
    return RemoteDockerApplicationRuntime.createWithImageInitialization(dockerRuntime, dockerDeploymentConfig,
                                                                        () -> buildHelpersImage(dockerRuntime, imageName, tag));
  }

  private void ensureHelpersImagePresent(@NotNull final RemoteDockerRuntime runtime, @NotNull final String imageName, @NotNull String tag) throws ServerRuntimeException, IOException {
    final DockerAgentApplication helpersImage = runtime.findImageByName(imageName);
    // Only an exact name:tag match counts, so an image for another build is ignored and a new one
    // is built.
    if (helpersImage != null) return;

    buildHelpersImage(runtime, imageName, tag);
  }

  @NotNull
  protected abstract List<File> getHelpersRoots() throws IOException ;

  // builds a busybox image that exposes the helper roots as a volume
  private void buildHelpersImage(@NotNull final RemoteDockerRuntime dockerRuntime,
                                 @NotNull final String imageName,
                                 @NotNull final String helpersVersion) throws IOException, ServerRuntimeException {
  // The temporary Dockerfile is named after the image name with a ".dockerfile" suffix.
  File dockerfile = FileUtil.createTempFile(myImageName + "_", ".dockerfile", true);

    final List<File> helpersDirs = getHelpersRoots();

    final PrintWriter printWriter = new PrintWriter(dockerfile);
    try {
      printWriter.println("FROM busybox");
      // The build string is stored under the subclass label, and the second label carries an empty
      // value.
      printWriter.println("LABEL " + myLabel + "=" + helpersVersion);
      printWriter.println("LABEL com.jetbrains.docker.helper.image=");
      // Defining the directory as a variable lets WORKDIR, COPY and VOLUME refer to it by name;
      // COPY copies the whole build context there, and VOLUME makes it mountable with
      // volumes-from.
      printWriter.println("ENV " + myWorkingDirectoryEnv + " " + myWorkingDirectory);
      printWriter.println("WORKDIR ${" + myWorkingDirectoryEnv + "}");
      printWriter.println("COPY . ${" + myWorkingDirectoryEnv + "}");
      printWriter.println("VOLUME ${" + myWorkingDirectoryEnv + "}");
    }
    finally {
      // Closing in finally flushes the Dockerfile to disk before it is packed, even if a write
      // throws.
      printWriter.close();
    }

    // The Dockerfile and the helper roots are packed together as the build context.
    File dockerImageArchive = DockerProcessUtil.buildDockerImageArchive(dockerfile, helpersDirs.toArray(new File[0]));
    final DockerAgentBuildImageConfig buildImageConfig = new DockerAgentBuildImageConfig(imageName, dockerImageArchive, true);
    RemoteDockerApplicationRuntime.create(dockerRuntime, buildImageConfig);
  }

  @NotNull
  public static String[] getShContainerCommand() {
    return new String[]{"/bin/sh"};
  }

  @NotNull
  private static String getBuildVersion() {
    // The running IDE's build number as a string; it tags the image and names the container.
    return ApplicationInfo.getInstance().getBuild().asString();
  }

  @NotNull
  private String getImageName() {
    return myImageName + ":" + getBuildVersion();
  }
}
