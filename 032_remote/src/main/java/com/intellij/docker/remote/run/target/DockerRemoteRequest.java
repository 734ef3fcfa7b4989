/*
 * Collects the local files and target ports that a run on a Docker target needs, and gives back
 * deferred values that are resolved once volumes and port bindings exist. createUpload and
 * bindTargetPort keep one value object per path or port, so repeated requests share it. Callers
 * later read getFilesToTransfer, getRemotePortsToBind or getPortsAsCliOptions, then resolve each
 * value through volumeAttached or localPortBound. Files keep request order, while ports are sorted
 * by number.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.execution.target.value.DeferredLocalTargetValue;
import com.intellij.execution.target.value.DeferredTargetValue;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerRemoteRequest implements TargetEnvironmentRequest {
  private final TargetPlatform myTargetPlatform;
  private final DockerTargetEnvironmentConfiguration myTargetConfiguration;

  /**
   * Keyed by the path string as given, before canonicalization, so two spellings of the same file
   * give two entries.
   */
  private final Map<String, MountedFileValue> myFilesMap = new LinkedHashMap<>();
  /**
   * A TreeMap keeps ports ascending: binding 8080 and then 80 lists 80 first.
   */
  private final Map<Integer, BoundPortValue> myPortsMap = new TreeMap<>();

  public DockerRemoteRequest(DockerTargetEnvironmentConfiguration targetConfiguration, TargetPlatform targetPlatform) {
    myTargetConfiguration = targetConfiguration;
    myTargetPlatform = targetPlatform;
  }

  @NotNull
  @Override
  public TargetPlatform getTargetPlatform() {
    return myTargetPlatform;
  }

  public DockerTargetEnvironmentConfiguration getTargetConfiguration() {
    return myTargetConfiguration;
  }

  @NotNull
  @Override
  public TargetValue<String> createUpload(@NotNull String localPath) {
    // A repeated call with the same path returns the existing object, so one later resolve reaches
    // every caller that holds it.
    return myFilesMap.computeIfAbsent(
      localPath,
      p -> MountedFileValue.forLocalPath(p, myTargetPlatform));
  }

  @NotNull
  @Override
  public TargetValue<Integer> bindTargetPort(int targetPort) {
    return myPortsMap.computeIfAbsent(targetPort, BoundPortValue::new);
  }

  public List<String> getPortsAsCliOptions() {
    // Each port becomes two arguments, "-p" and its mapping, so two bound ports yield four strings
    // in ascending port order.
    return myPortsMap.values().stream().flatMap(port -> Stream.of(port.asCliOption())).collect(Collectors.toList());
  }

  public List<MountedFileValue> getFilesToTransfer() {
    // Returns a copy, so callers can't change the request's own map through the list.
    return new ArrayList<>(myFilesMap.values());
  }

  public List<BoundPortValue> getRemotePortsToBind() {
    return new ArrayList<>(myPortsMap.values());
  }

  static class MountedFileValue extends DeferredTargetValue<String> { // Path on remote server
    private final File myLocalFile;
    private final TargetPlatform myTargetPlatform;

    static MountedFileValue forLocalPath(String localPath, TargetPlatform targetPlatform) {
      try {
        // Separators are converted for the local system, and the canonical form collapses "." and
        // ".." segments; an IOException surfaces from createUpload as an unchecked
        // RuntimeException.
        File localFile = new File(FileUtil.toSystemDependentName(localPath)).getCanonicalFile();
        return new MountedFileValue(localFile, targetPlatform);
      }
      catch (IOException e) {
        throw new RuntimeException("Can't resolve path: " + localPath, e);
      }
    }

    private MountedFileValue(@NotNull File localFile, @NotNull TargetPlatform platform) {
      // The local side is known at once; the target path stays pending until volumeAttached
      // resolves it.
      super(localFile.getAbsolutePath());
      myLocalFile = localFile;
      myTargetPlatform = platform;
    }

    boolean isDirectory() {
      return myLocalFile.isDirectory();
    }

    File getVolumeRoot() {
      // A directory is mounted as itself, but a plain file needs its parent mounted, and the file
      // is then addressed by name inside that volume.
      return isDirectory() ? myLocalFile : myLocalFile.getParentFile();
    }

    void volumeAttached(DockerVolumeBinding volume) {
      // Example: container path /data with a "/" separator and local file a.txt gives /data/a.txt,
      // while a directory resolves to /data alone.
      String targetPath = isDirectory() ? volume.getContainerPath()
                                        : volume.getContainerPath() + myTargetPlatform.getPlatform().fileSeparator + myLocalFile.getName();
      super.resolve(targetPath);
    }
  }

  static class BoundPortValue extends DeferredLocalTargetValue<Integer> {
    /**
     * Sentinel that getContainerPort returns when the target value is still null.
     */
    private static final int NOT_BOUND = -1;

    BoundPortValue(int containerPort) {
      super(containerPort);
    }

    int getContainerPort() {
      try {
        // A zero timeout means this never waits; a failed or timed-out read becomes
        // IllegalStateException.
        return Optional.ofNullable(getTargetValue().blockingGet(0)).orElse(NOT_BOUND);
      }
      catch (ExecutionException | TimeoutException e) {
        throw new IllegalStateException("Port has not been resolved yet", e);
      }
    }

    void localPortBound(@Nullable DockerPortBinding value) {
      // A null binding and a binding without a host port both take the error branch and leave this
      // value unresolved.
      final Integer localPort = value == null ? null : value.getHostPort();
      if (localPort != null) {
        super.resolve(localPort);
      }
      else {
        try {
          int containerPort = getContainerPort();
          getLogger().error("Requested port " + containerPort + " is not bound by container: " + value);
        }
        catch (RuntimeException e) {
          getLogger().error("Remote port was not set, port binding can't be found", e);
        }
      }
    }

    String[] asCliOption() {
      // Docker's publish option, with a fixed host-side range and the container port on the right;
      // an unresolved port yields -1 there.
      return new String[]{"-p", "17000-17500:" + getContainerPort()};
    }
  }

  private static Logger getLogger() {
    return Logger.getInstance(DockerRemoteRequest.class);
  }
}
