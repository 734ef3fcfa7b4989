/*
 * Static helpers for Docker remote SDK support. They convert paths between host, Unix-style and
 * Docker Engine forms, and sort Docker error messages into causes by substring. They also rethrow
 * server errors as RemoteSdkException, find the Docker API host from an account or SDK data, and
 * list images with the helper images left out. Host lookup parses the account's API URL as a URI
 * and maps the unix scheme to a fixed loopback address. Path mapping tries the account's mappings
 * in list order, then falls back to rewriting the drive letter on Windows.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerCloudType;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.settings.DockerPathMappingImpl;
import com.intellij.docker.remote.DockerComposeCredentialsCase;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerCredentialsCase;
import com.intellij.docker.remote.DockerCredentialsHolder;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerUtil {
  /**
   * Label that getNotTemplateImages queries to find helper images to hide from the image list.
   */
  public static final String JETBRAINS_HELPERS_LABEL = "com.jetbrains.docker.helper.image";

  /**
   * The (?s) flag lets the captured tail span line breaks, and callers use matches(), so the whole
   * message must fit; group 1 is everything after "[8] ".
   */
  private static final Pattern CANNOT_START_CONTAINER_PATTERN = Pattern.compile("(?s)Cannot start container [^:]+: \\[8\\] (.*)");

  public static final NotificationGroup NOTIFICATIONS = NotificationGroup.balloonGroup("Docker");

  private static final Logger LOG = Logger.getInstance(DockerUtil.class);

  private static final String HTTP_PROTOCOL_PREFIX = "http://";
  private static final String HTTPS_PROTOCOL_PREFIX = "https://";
  private static final String TCP_PROTOCOL_PREFIX = "tcp://";

  private static final String UNIX_URL_SCHEME = "unix";
  /**
   * Returned as the Docker host whenever the API URL uses the unix scheme, since such a URI
   * carries no host name.
   */
  private static final String DEFAULT_IP_FOR_UNIX_URL_SCHEME = "127.0.0.1";

  private static final char UNIX_PATH_SEPARATOR = '/';

  private DockerUtil() { }

  @NotNull
  public static String toUnixPath(@NotNull String path) {
    final String unixPath = UnixPathUtil.toUnixPath(path);
    return unixPath;
  }

  @NotNull
  public static String toHostPath(@NotNull String path) {
    // On Windows, "/d/work" becomes 'D' + ":\\" + "work", which gives "D:\work". The third
    // character must be a slash, so "/d" alone or "/dx/y" comes back unchanged, as does every path
    // on other systems.
    if (SystemInfo.isWindows && path.length() > 2 && '/' == path.charAt(0) && '/' == path.charAt(2) && Character.isLetter(path.charAt(1))) {
      final String hostPath = FileUtil.toSystemDependentName(Character.toUpperCase(path.charAt(1)) + ":\\" + path.substring(3));
      return hostPath;
    }
    return path;
  }

  public static boolean isNoSuchImageCause(@NotNull String message) {
    return message.contains("No such image:");
  }

  public static boolean isNoSuchFileCause(@NotNull String message) {
    return message.contains("System error: exec:") && message.contains("no such file or directory");
  }

  public static boolean isAbsentInPathCause(@NotNull String message) {
    return message.contains("System error: exec:") && message.contains("executable file not found in $PATH");
  }

  public static boolean isCanNotRetrieveImageIdCause(@Nullable String message) {
    return "Can't retrieve image ID from build stream".equals(message);
  }

  /**
   * Declares a return type but every path throws, so callers can write "throw propagate...(e)" and
   * the compiler sees control end there. A missing image gets a message naming it; otherwise the
   * container-start prefix is stripped if the message matches, and the original message is used if
   * not.
   */
  @NotNull
  public static RemoteSdkException propagateNotFoundException(@NotNull ServerRuntimeException e, @NotNull String imageName) throws RemoteSdkException {
    if (DockerUtil.isNoSuchImageCause(e.getMessage())) throw new RemoteSdkException("Docker image \"" + imageName + "\" could not be found", e);
    final String ending = removeCannotStartContainerPrefix(e.getMessage());
    if (ending == null) throw new RemoteSdkException(e.getMessage(), e);
    throw new RemoteSdkException(ending, e);
  }

  @NotNull
  public static RemoteSdkException propagateInternalServerErrorException(@NotNull ServerRuntimeException e) throws RemoteSdkException {
    // Same prefix stripping as propagateNotFoundException, without the missing-image check.
    final String ending = DockerUtil.removeCannotStartContainerPrefix(e.getMessage());
    if (ending != null) {
      throw new RemoteSdkException(ending, e);
    }
    throw new RemoteSdkException(e.getMessage(), e);
  }

  @NotNull
  public static RemoteSdkException propagateRemoteSdkException(@NotNull Throwable e) throws RemoteSdkException {
    throw new RemoteSdkException(e.getMessage(), e);
  }

  @NotNull
  public static <T extends RuntimeException, E extends Exception> T propagateRuntimeExceptionCause(@NotNull T e, @NotNull Class<E> cause) throws E {
    // Rethrows the cause itself when it is an instance of the given class; a null cause or one of
    // another class falls through to rethrowing e unchanged.
    if (e.getCause() != null && cause.isAssignableFrom(e.getCause().getClass())) {
      //noinspection unchecked
      throw (E)e.getCause();
    }
    throw e;
  }

  @Nullable
  private static String removeCannotStartContainerPrefix(@NotNull String message) {
    final Matcher matcher = CANNOT_START_CONTAINER_PATTERN.matcher(message);
    // Example: "Cannot start container abc: [8] exec failed" yields "exec failed". A message
    // without that exact shape yields null, and callers then keep the full message.
    return matcher.matches() ? matcher.group(1) : null;
  }

  public static boolean isUnixSocket(@NotNull DockerCloudConfiguration account) throws RemoteSdkException {
    return isUnixSocket(getDockerApiUri(account));
  }

  private static boolean isUnixSocket(@NotNull URI dockerApiUri) {
    return UNIX_URL_SCHEME.equals(dockerApiUri.getScheme());
  }

  private static URI getDockerApiUri(@NotNull DockerCloudConfiguration account) throws RemoteSdkException {
    try {
      // A malformed API URL surfaces as a RemoteSdkException wrapping the URISyntaxException.
      return new URI(account.getApiUrl());
    }
    catch (URISyntaxException e) {
      throw DockerUtil.propagateRemoteSdkException(e);
    }
  }

  public static String getDockerHost(@NotNull DockerCloudConfiguration account) throws RemoteSdkException {
    return getDockerHost(getDockerApiUri(account));
  }

  @NotNull
  public static String getDockerHost(URI dockerApiUri) {
    if (isUnixSocket(dockerApiUri)) {
      return DEFAULT_IP_FOR_UNIX_URL_SCHEME;
    }
    // notNullize turns a URI with no host part into an empty string rather than null.
    return StringUtil.notNullize(dockerApiUri.getHost());
  }

  @SuppressWarnings("SameParameterValue")
  @Contract("null -> null; !null -> !null")
  private static String getDockerHost(@Nullable String url) {
    if (url == null) return null;
    String noProtocol;
    for (String protocol : new String[] {HTTP_PROTOCOL_PREFIX, HTTPS_PROTOCOL_PREFIX}) {
      if (url.startsWith(protocol)) {
        noProtocol = url.substring(protocol.length());
        return TCP_PROTOCOL_PREFIX + noProtocol;
      }
    }
    return url;
  }

  @SuppressWarnings("unused")
  private static boolean isTlsVerifyEnabled(@Nullable String url) {
    return url != null && url.startsWith(HTTPS_PROTOCOL_PREFIX);
  }

  public static List<String[]> getNotTemplateImages(@NotNull DockerCloudConfiguration account) throws ServerRuntimeException {
    // Makes two image queries. The first collects the ids of images carrying the helpers label;
    // the second lists all images and drops those ids along with any image tagged in the old
    // helpers repository. Each remaining image contributes its array of repo tags.
    final RemoteDockerRuntime dockerRuntime = RemoteDockerRuntime.create(account, null);
    final Set<String> helpers = Arrays.stream(dockerRuntime.getImages(JETBRAINS_HELPERS_LABEL))
      .map(DockerAgentApplication::getImageId)
      .collect(Collectors.toSet());
    return Arrays.stream(dockerRuntime.getImages())
      .filter(image -> !helpers.contains(image.getImageId()) && !isOldStyleHelperImage(image))
      .map(DockerAgentApplication::getImageRepoTags)
      .collect(Collectors.toList());
  }

  @SuppressWarnings("SpellCheckingInspection")
  private static boolean isOldStyleHelperImage(@NotNull DockerAgentApplication image) {
    for (String tag : image.getImageRepoTags()) {
      // The colon after the repository name keeps a tag like "pycharm_helpers_other:1" from
      // matching while "pycharm_helpers:1" does.
      if (tag.startsWith(PYCHARM_HELPERS_IMAGE_REPOSITORY + ":")) {
        return true;
      }
    }
    return false;
  }


  /**
   * Returns the host of the Docker API for the Docker account of the remote Docker SDK additional data.
   *
   * @throws IllegalArgumentException if remote Docker SDK has other type
   */
  @NotNull
  public static String getDockerHost(@NotNull RemoteSdkAdditionalData remoteSdkAdditionalData) {
    // Whichever case callback runs stores its host here. If neither case applies, the Ref stays
    // null and the check below turns that into an IllegalArgumentException.
    final Ref<String> serverHostRef = new Ref<>();
    remoteSdkAdditionalData.switchOnConnectionType(new DockerCredentialsCase() {
      @Override
      public void process(DockerCredentialsHolder credentials) {
        serverHostRef.set(getDockerHostForAccount(credentials.getAccountName()));
      }
    }, new DockerComposeCredentialsCase() {
      @Override
      public void process(DockerComposeCredentialsHolder credentials) {
        serverHostRef.set(getDockerHostForAccount(credentials.getAccountName()));
      }
    });
    if (serverHostRef.isNull()) {
      throw new IllegalArgumentException("Remote SDK has neither Docker nor Docker Compose type");
    }
    return serverHostRef.get();
  }

  @NotNull
  private static String getDockerHostForAccount(@Nullable final String accountName) {
    if (accountName == null) {
      throw new IllegalStateException("Docker account is not specified");
    }
    final RemoteServer<DockerCloudConfiguration> dockerServer =
      RemoteServersManager.getInstance().findByName(accountName, DockerCloudType.getInstance());
    if (dockerServer == null) {
      throw new IllegalStateException("Docker account " + accountName + " does not exist");
    }
    try {
      final URI uri = new URI(dockerServer.getConfiguration().getApiUrl());
      return StringUtil.notNullize(UNIX_URL_SCHEME.equals(uri.getScheme()) ? DEFAULT_IP_FOR_UNIX_URL_SCHEME : uri.getHost());
    }
    catch (URISyntaxException e) {
      throw new IllegalStateException("Failed to parse Docker API URL of the Docker account " + accountName, e);
    }
  }


  /**
   * Computes path to a file with the specified path as it is visible from Docker Engine.
   * {@code configuration}'s path mappings are applied to compute path in Docker Engine file system.
   *
   * @param configuration account to apply path mappings from
   * @param path          path to file on local machine to convert to path in Docker Engine file system
   * @return path to the file in Docker Engine file system
   */
  @NotNull
  public static String toDockerEnginePath(@NotNull DockerCloudConfiguration configuration, @NotNull String path) {
    // Relative paths are only switched to forward slashes; mappings and drive-letter rewriting
    // apply to absolute paths alone.
    if (!FileUtil.isAbsolute(path)) {
      final String systemIndependentPath = FileUtil.toSystemIndependentName(path);
      return systemIndependentPath;
    }

    final List<DockerPathMappingImpl> mappings = configuration.getPathMappings();
    // The first mapping whose local path is a prefix wins, so list order decides between
    // overlapping mappings. A mapping with a null side is skipped, and if getRelativePath returns
    // null the loop moves on to the next mapping.
    for (DockerPathMappingImpl mapping : mappings) {
      final String localPath = mapping.getLocalPath();
      final String dockerEnginePath = mapping.getVirtualMachinePath();
      if (localPath != null &&
          dockerEnginePath != null &&
          FileUtil.startsWith(path, localPath)) {
        final String relativePath = FileUtil.getRelativePath(localPath, path, File.separatorChar);
        if (relativePath != null) {
          // Example: mapping C:\proj to /mnt/proj, the path C:\proj\src\a.py gives the relative
          // "src\a.py". Normalizing makes it "src/a.py", and joining with a slash and
          // canonicalizing yields "/mnt/proj/src/a.py".
          final String enginePath = FileUtil.toCanonicalPath(join(dockerEnginePath, FileUtil.normalize(relativePath)), '/');
          return enginePath;
        }
      }
    }

    // No mapping applied, so fall back to the default drive-letter translation.
    return mapDefault(path);
  }

  @NotNull
  private static String join(@NotNull String basePath, @NotNull String relativePath) {
    return basePath + UNIX_PATH_SEPARATOR + relativePath;
  }

  @NotNull
  static String mapDefault(@NotNull String path) {
    /*
     * c:\dir\file => /c/dir/file
     */
    if (SystemInfo.isWindows && path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0))) {
      // For "C:\dir\file" the remainder "\dir\file" normalizes to "/dir/file". Joining gives
      // "/c//dir/file", and canonicalizing collapses the doubled slash to "/c/dir/file". The drive
      // letter is lower-cased here, while toHostPath upper-cases it going the other way.
      final String relativePath = FileUtil.normalize(path.substring(2));
      return FileUtil.toCanonicalPath(
        join("/" + Character.toLowerCase(path.charAt(0)), relativePath));
    }

    return path;
  }

  /**
   * Repository name that marks the old-style helper images filtered out of the image list.
   */
  public static final String PYCHARM_HELPERS_IMAGE_REPOSITORY = "pycharm_helpers";
}
