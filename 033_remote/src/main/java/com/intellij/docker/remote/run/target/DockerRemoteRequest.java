/*
 * Gathers what a run in a Docker target needs before its container starts: roots to upload into or
 * download from, container ports to publish, and local ports the container must reach. Roots are
 * kept per remote root path and reused, and each one hands out deferred values for single paths.
 * prepareAgentVolumes turns the recorded uploads and downloads into host-to-container volume
 * bindings and, while doing so, resolves those values to their final paths. Port values are
 * resolved separately, through localPortBound and resolve, once the port mapping or host is known.
 */
package com.intellij.docker.remote.run.target;

import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.remote.run.target.configuration.DockerTargetEnvironmentConfiguration;
import com.intellij.execution.Platform;
import com.intellij.execution.target.HostPort;
import com.intellij.execution.target.TargetEnvironmentRequest;
import com.intellij.execution.target.TargetPlatform;
import com.intellij.execution.target.value.DeferredLocalTargetValue;
import com.intellij.execution.target.value.DeferredTargetValue;
import com.intellij.execution.target.value.TargetValue;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

public final class DockerRemoteRequest implements TargetEnvironmentRequest {
  private final DockerTargetEnvironmentConfiguration myTargetConfiguration;
  private final TargetPlatform myTargetPlatform;
  /**
   * TreeMap keeps bound ports ordered by container port, so getRemotePortsToBind returns them in
   * ascending order.
   */
  private final Map<Integer, BoundPortValue> myPortsMap = new TreeMap<>();
  private final Map<Integer, LocalPortTargetValue> myLocalPortsMap = new HashMap<>();
  /**
   * Keyed by remote root path; asking again for a known root returns the existing volume, and the
   * temporary flag of that second call is ignored.
   */
  private final Map<String, DockerTargetVolume> myVolumes = new HashMap<>();
  private String myVolumesRoot;
  private @Nullable TargetEnvironmentRequest.Volume myDefaultVolume;

  public DockerRemoteRequest(DockerTargetEnvironmentConfiguration config, TargetPlatform platform) {
    myTargetConfiguration = config;
    myTargetPlatform = platform;
  }

  /**
   * Each volume adds its upload bindings and then its download binding. HashMap iteration leaves
   * the order across volumes unspecified. Calling this resolves every upload and download value
   * handed out so far, and it fails if a download folder cannot be created.
   */
  List<DockerVolumeBinding> prepareAgentVolumes(ProgressIndicator indicator) throws IOException {
    indicator.setText(DockerBundle.message("progress.text.preparing.volumes"));
    List<DockerVolumeBinding> result = new LinkedList<>();
    for (DockerTargetVolume next : myVolumes.values()) {
      result.addAll(next.setupVolumes(indicator));
    }
    return result;
  }

  @Override
  @NotNull
  public TargetPlatform getTargetPlatform() {
    return myTargetPlatform;
  }

  public DockerTargetEnvironmentConfiguration getTargetConfiguration() {
    return myTargetConfiguration;
  }

  @Override
  public @NotNull Volume createUploadRoot(@Nullable String remoteRootPath, boolean temporary) {
    // A null root is replaced by a generated path under this request's random /tmp folder.
    remoteRootPath = safeRemotePath(remoteRootPath);
    return doCreateVolumeImpl(remoteRootPath, temporary);
  }

  @Override
  public @NotNull DownloadableVolume createDownloadRoot(@Nullable String remoteRootPath) {
    return doCreateVolumeImpl(safeRemotePath(remoteRootPath), false);
  }

  @NotNull
  @Override
  public Volume getDefaultVolume() {
    if (myDefaultVolume == null) {
      myDefaultVolume = createTempVolume();
    }
    return myDefaultVolume;
  }

  private @NotNull DockerTargetVolume doCreateVolumeImpl(@NotNull String safeRootPath, boolean temporary) {
    return myVolumes.computeIfAbsent(safeRootPath, root -> new DockerTargetVolume(this, root, temporary));
  }

  private @NotNull String safeRemotePath(@Nullable String remotePath) {
    // Numbering uses the current volume count plus one: with no volumes yet, a null path gives
    // "/tmp/<uuid>/1/", and the next one gives ".../2/". The trailing separator is trimmed again
    // by resolveRemotePath.
    return remotePath != null ? remotePath : (getRemoteAllVolumesRoot() + "/" + (myVolumes.size() + 1) + "/");
  }

  @Override
  public @NotNull TargetValue<Integer> bindTargetPort(int targetPort) {
    // Binding the same container port twice returns the same value, so the port is published once.
    return myPortsMap.computeIfAbsent(targetPort, BoundPortValue::new);
  }

  @Override
  public @NotNull TargetValue<HostPort> bindLocalPort(int localPort) {
    return myLocalPortsMap.computeIfAbsent(localPort, (port) -> new LocalPortTargetValue(port));
  }

  public List<BoundPortValue> getRemotePortsToBind() {
    // Returns a copy, so callers cannot change the pending bindings.
    return new ArrayList<>(myPortsMap.values());
  }

  public @NotNull List<LocalPortTargetValue> getLocalPortsToAccess() {
    return new ArrayList<>(myLocalPortsMap.values());
  }

  private String getRemoteAllVolumesRoot() {
    if (myVolumesRoot == null) {
      // One random folder per request, created on first use, so generated roots of different
      // requests do not overlap.
      myVolumesRoot = "/tmp/" + UUID.randomUUID().toString();
    }
    return myVolumesRoot;
  }

  private static String resolveRemotePath(@NotNull TargetEnvironmentRequest.Volume volume,
                                          @NotNull String absolutePathToRoot,
                                          @NotNull String pathFromRoot) {
    // Uses the target platform's separator, not the local one, because the result is a path inside
    // the container.
    char separator = volume.getPlatform().fileSeparator;

    // Trimming avoids doubled separators: root "/tmp/x/" with "a" gives "/tmp/x/a", and an empty
    // pathFromRoot gives "/tmp/x/".
    return StringUtil.trimTrailing(absolutePathToRoot, separator) + separator + pathFromRoot;
  }

  // Volume implementation
  private static class DockerTargetVolume implements DownloadableVolume {
    private final DockerRemoteRequest myMainRequest;
    private final boolean myIsTemporary;

    private final String myVolumeId;
    private final String myRemoteRoot;

    /**
     * Insertion-ordered and keyed by the path string as passed, so two different spellings of one
     * file become two separate uploads.
     */
    private final Map<String, UploadToTargetValue> myUploads = new LinkedHashMap<>();
    private final Map<String, DownloadFromTargetValue> myDownloads = new LinkedHashMap<>();

    DockerTargetVolume(@NotNull DockerRemoteRequest request, @NotNull String remoteRoot, boolean temporary) {
      myMainRequest = request;
      myRemoteRoot = remoteRoot;
      // The identity hash makes ids differ between volumes that share a root path.
      myVolumeId = remoteRoot + "@" + Integer.toHexString(System.identityHashCode(this));
      myIsTemporary = temporary;
    }

    boolean isTemporary() {
      return myIsTemporary;
    }

    @Override
    public @NotNull String getRemoteRoot() {
      return myRemoteRoot;
    }

    @Override
    public @NotNull String getVolumeId() {
      return myVolumeId;
    }

    @Override
    public @NotNull Platform getPlatform() {
      return myMainRequest.getTargetPlatform().getPlatform();
    }

    @Override
    public @NotNull TargetValue<String> createUpload(@NotNull String localPath) {
      // forLocalPath canonicalizes the path and throws an unchecked exception if that fails.
      return myUploads.computeIfAbsent(localPath, (p) -> UploadToTargetValue.forLocalPath(this, p));
    }

    @Override
    public @NotNull TargetValue<String> createDownload(@NotNull String rootRelativePath) {
      return myDownloads.computeIfAbsent(rootRelativePath, (p) -> new DownloadFromTargetValue(this, rootRelativePath));
    }

    public List<DockerVolumeBinding> setupVolumes(ProgressIndicator indicator) throws IOException {
      List<DockerVolumeBinding> result = new LinkedList<>();
      result.addAll(setupUploadVolumes(indicator));
      result.addAll(setupDownloadVolume(indicator));
      return result;
    }

    private List<DockerVolumeBinding> setupUploadVolumes(ProgressIndicator indicator) {
      List<DockerVolumeBinding> result = new LinkedList<>();
      // Uploads are grouped by the folder that will actually be mounted, which is the directory
      // itself or a file's parent. groupingBy gives a HashMap, so the order of the groups, and
      // with it their indexes, is unspecified.
      Map<File, List<UploadToTargetValue>> groupedByContainerPoint = myUploads
        .values().stream().collect(Collectors.groupingBy(UploadToTargetValue::getContainerFolder));

      int idx = 0;
      String nextContainerPath;
      for (Map.Entry<File, List<UploadToTargetValue>> nextEntry : groupedByContainerPoint.entrySet()) {
        // A single group is mounted straight at the root. Otherwise each group gets
        // "<root>/<idx>/<folder name>": with root "/tmp/u/1" and groups /home/a/src and
        // /home/b/lib, these become "/tmp/u/1/0/src" and "/tmp/u/1/1/lib" in iteration order. With
        // no uploads the loop never runs.
        if (groupedByContainerPoint.size() == 1) {
          nextContainerPath = myRemoteRoot;
        }
        else {
          String groupRoot = resolveRemotePath(this, myRemoteRoot, String.valueOf(idx));
          nextContainerPath = resolveRemotePath(this, groupRoot, nextEntry.getKey().getName());
        }
        DockerVolumeBinding agentVolume = new DockerVolumeBindingImpl(nextContainerPath, nextEntry.getKey().getPath(), false);
        indicator.setText(DockerBundle.message("progress.text.docker.upload.volume.progress.message",
                                               agentVolume.getHostPath(), agentVolume.getContainerPath()));
        result.add(agentVolume);

        for (UploadToTargetValue nextUpload : nextEntry.getValue()) {
          // Only now do the upload values learn their container paths.
          nextUpload.agentVolumeAttached(agentVolume);
        }
        idx++;
      }

      return result;
    }

    private List<DockerVolumeBinding> setupDownloadVolume(ProgressIndicator indicator) throws IOException {
      // Without downloads no temp folder is created.
      if (myDownloads.isEmpty()) {
        return Collections.emptyList();
      }
      Path tempLocalFolder;
      try {
        tempLocalFolder = Files.createTempDirectory("dockerTargetDownload");
        // Resolves symlinks, so the binding and the download paths derived from it use the real
        // host folder.
        tempLocalFolder = tempLocalFolder.toRealPath();
      }
      catch (IOException e) {
        throw new IOException("Can't create temp local folder for download volume", e);
      }

      // The whole remote root is mounted onto the local temp folder, so files written under it in
      // the container appear there.
      DockerVolumeBinding agentVolume = new DockerVolumeBindingImpl(myRemoteRoot, tempLocalFolder.toString(), false);
      indicator.setText(DockerBundle.message("progress.text.docker.download.volume.progress.message",
                                             agentVolume.getHostPath(), agentVolume.getContainerPath()));
      for (DownloadFromTargetValue nextDownload : myDownloads.values()) {
        nextDownload.agentVolumeAttached(agentVolume);
      }

      return Collections.singletonList(agentVolume);
    }
  }

  // Port binding implementation
  static class BoundPortValue extends DeferredLocalTargetValue<Integer> {
    private static final int NOT_BOUND = -1;

    BoundPortValue(int containerPort) {
      // The container port is the target value, known from the start. The host port is the local
      // value and is filled in later by localPortBound.
      super(containerPort);
    }

    int getContainerPort() {
      try {
        // A zero timeout makes this return at once. An unresolved or failed value is reported as
        // IllegalStateException.
        Integer port = getTargetValue().blockingGet(0);
        return port != null ? port.intValue() : NOT_BOUND;
      }
      catch (ExecutionException | TimeoutException e) {
        throw new IllegalStateException("Port has not been resolved yet", e);
      }
    }

    /**
     * A host port from the binding resolves the value. If there is none, the error is only logged,
     * and the local value stays unresolved.
     */
    void localPortBound(@Nullable DockerPortBinding portBinding) {
      Integer resolvedValue = portBinding == null ? null : portBinding.getHostPort();
      if (resolvedValue != null) {
        super.resolve(resolvedValue);
        return;
      }
      try {
        int remotePort = getContainerPort();

        getLogger().error("Requested port " + remotePort + " is not bound by container: " + portBinding);
      }
      catch (RuntimeException e) {
        getLogger().error("Remote port was not set, port binding can't be found", e);
      }
    }

    String[] asCliOption() {
      // For container port 8080 this yields "-p 17000-17100:8080", which lets Docker pick a free
      // host port from that range.
      return new String[]{"-p", 17000 + "-" + 17100 + ":" + getContainerPort()};
    }
  }

  // Local port access implementation
  static class LocalPortTargetValue implements TargetValue<HostPort> {
    /**
     * One promise serves as both the local and the target value, because the container reaches the
     * same host and port.
     */
    private final AsyncPromise<HostPort> myPromise = new AsyncPromise<>();
    private final int myLocalPort;

    LocalPortTargetValue(int localPort) {
      myLocalPort = localPort;
    }

    int getLocalPort() {
      return myLocalPort;
    }

    @Override
    public Promise<HostPort> getLocalValue() {
      return myPromise;
    }

    @Override
    public Promise<HostPort> getTargetValue() {
      return myPromise;
    }

    void resolve(@NotNull String host) {
      myPromise.setResult(new HostPort(host, myLocalPort));
    }
  }

  // Upload value implementation
  private static class UploadToTargetValue extends DeferredTargetValue<String> {
    private final TargetEnvironmentRequest.Volume myVolume;
    private final File myLocalFile;

    static UploadToTargetValue forLocalPath(@NotNull TargetEnvironmentRequest.Volume volume, @NotNull String localPath) {
      try {
        // Converted to system separators and canonicalized, so ".." and symlinks are gone before
        // uploads are grouped by folder.
        File canonicalFile = new File(FileUtil.toSystemDependentName(localPath)).getCanonicalFile();
        return new UploadToTargetValue(volume, canonicalFile);
      }
      catch (IOException e) {
        throw new RuntimeException("Can't resolve path: " + localPath, e);
      }
    }

    private UploadToTargetValue(@NotNull TargetEnvironmentRequest.Volume volume, @NotNull File localFile) {
      // The local value is the absolute path, and the target value stays pending until a volume is
      // attached.
      super(localFile.getAbsolutePath());
      myVolume = volume;
      myLocalFile = localFile;
    }

    void agentVolumeAttached(@NotNull DockerVolumeBinding agentVolume) {
      // A mounted directory is itself the remote path, while a file sits under its mounted parent:
      // /home/a/x.txt mounted at "/tmp/u/1" resolves to "/tmp/u/1/x.txt". A path that does not
      // exist yet counts as a file.
      String pathInVolume = myLocalFile.isDirectory() ? "" : myLocalFile.getName();
      String remotePath = resolveRemotePath(myVolume, agentVolume.getContainerPath(), pathInVolume);
      super.resolve(remotePath);
    }

    @NotNull
    File getContainerFolder() {
      // Must agree with agentVolumeAttached, since grouping and path resolution both rely on this
      // choice of folder.
      return myLocalFile.isDirectory() ? myLocalFile : myLocalFile.getParentFile();
    }
  }

  // Download value implementation
  private static class DownloadFromTargetValue extends DeferredLocalTargetValue<String> {
    private final String myPathFromVolume;

    DownloadFromTargetValue(@NotNull TargetEnvironmentRequest.DownloadableVolume volume,
                            @NotNull String pathFromVolume) {
      // The remote path is known at once from the root and the relative path, using the target
      // separator.
      super(resolveRemotePath(volume, volume.getRemoteRoot(), pathFromVolume));
      myPathFromVolume = pathFromVolume;
    }

    void agentVolumeAttached(@NotNull DockerVolumeBinding agentVolume) {
      // Joins with the host separator, but the relative path is not converted: host folder
      // "/var/t/d1" with "out/r.txt" gives "/var/t/d1/out/r.txt".
      String localPath = agentVolume.getHostPath() + Platform.current().fileSeparator + myPathFromVolume;
      super.resolve(localPath);
    }
  }

  private static Logger getLogger() {
    return Logger.getInstance(DockerRemoteRequest.class);
  }
}
