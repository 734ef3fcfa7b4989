/*
 * Helpers for Docker Compose service commands. They build a configuration builder from parsed
 * compose files and add a shared volume to a service, either through volumes_from or through a
 * named volume. They also build a standalone helper-service configuration, write configurations to
 * temporary override YAML files, and pull container names and error text out of docker-compose
 * output. Every method is static and stateless; the only shared state is the constant patterns and
 * names. setupSharedVolume dispatches on the concrete builder type that createConfigurationBuilder
 * returns, so the two are meant to be used together.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.collect.ImmutableSet;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumesFrom;
import com.intellij.docker.compose.DockerComposeIntegrationService;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationSerializer;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeConfigurationParserUtil;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1Builder;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2Builder;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeServiceV2Builder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public class ServiceCmdExecUtils {
  private final static Logger LOG = Logger.getInstance(ServiceCmdExecUtils.class);

  public static final String EMPTY_COMMAND = "";
  private static final String DOCKER_COMPOSE_OVERRIDE = "docker-compose.override."; //NON-NLS
  private static final String YML_EXTENSION = ".yml"; //NON-NLS

  /**
   * Must match the whole string, so "$docker start proj_web_1" yields "proj_web_1" while text
   * before the dollar sign makes it fail.
   */
  private static final Pattern DOCKER_START_PATTERN = Pattern.compile("\\$docker start (?<name>.+)"); //NON-NLS
  /**
   * (?s) lets .* cross line breaks, and the greedy body runs to the last "}" in the message, so a
   * multi-line daemon reply still yields the quoted message text.
   */
  private static final Pattern SERVER_RUNTIME_EXCEPTION_MESSAGE_PATTERN = Pattern.compile("(?s).*\\{\"message\":\"(?<body>.*)\"\\}.*");

  /**
   * Exact variable names that filterDockerEnvs removes from an environment array.
   */
  private static final ImmutableSet<String> DOCKER_ENV_VARS = ImmutableSet.of(
    "DOCKER_HOST",
    "DOCKER_TLS_VERIFY",
    "DOCKER_CERT_PATH"
  );

  public static final String BIN_TRUE_CMD = "/bin/true";
  /**
   * Network mode given to the helper service built by setupSharedService.
   */
  private static final String NETWORK_MODE_NONE = "none";

  private ServiceCmdExecUtils() {
  }

  /**
   * @deprecated Use {@link #createConfigurationBuilder(List, Collection)} instead.
   */
  @Deprecated
  @NotNull
  public static DockerComposeConfigurationBuilder<?, ?, ?> createConfigurationBuilder(@NotNull Path mainConfigurationPath,
                                                                                      @NotNull Collection<String> volumes) throws IOException {
    // Wraps the single path in a one-element list and delegates.
    return createConfigurationBuilder(Collections.singletonList(mainConfigurationPath), volumes);
  }

  @NotNull
  public static DockerComposeConfigurationBuilder<?, ?, ?> createConfigurationBuilder(@NotNull List<Path> configurationPaths,
                                                                                      @NotNull Collection<String> volumes) throws IOException {
    // Paths are made absolute before parsing; the visitor then chooses the builder type from the
    // parsed configuration. A V1 configuration gets a fresh V1 builder and the volumes are
    // ignored, while a V2 one copies its version string and declares the volumes.
    return DockerComposeConfigurationParser.newInstance()
      .parseBean(ContainerUtil.map(configurationPaths, (path) -> path.toAbsolutePath().toString()))
      .accept(new DockerComposeConfiguration.Visitor<DockerComposeConfigurationBuilder<?, ?, ?>>() {
        @Override
        public DockerComposeConfigurationV1Builder visit(@NotNull DockerComposeConfigurationV1 configuration) {
          return new DockerComposeConfigurationV1Builder();
        }

        @Override
        public DockerComposeConfigurationV2Builder visit(@NotNull DockerComposeConfigurationV2 configuration) {
          final DockerComposeConfigurationV2Builder builder = new DockerComposeConfigurationV2Builder()
            .withVersion(configuration.getVersion());

          // Each entry becomes a top-level volume declaration of the new configuration.
          for (String volume : volumes) {
            builder.addVolume(volume);
          }

          return builder;
        }
      });
  }

  @NotNull
  public static Set<String> collectNamedVolumes(@Nullable DockerVolumeBinding[] bindings) {
    // A null array gives an immutable empty set, so callers must not add to it.
    if (bindings == null) {
      return Collections.emptySet();
    }
    // LinkedHashSet drops repeated names while keeping first-seen order.
    final Set<String> volumes = new LinkedHashSet<>();
    for (final DockerVolumeBinding bind : bindings) {
      final String bindPath = bind.getHostPath();
      // Only host paths that the compose utility classifies as named-volume binds are kept;
      // bindings with a null host path are skipped.
      if (bindPath != null && DockerComposeConfigurationUtil.isNamedVolumeBind(bindPath)) {
        volumes.add(bindPath);
      }
    }
    return volumes;
  }

  @NotNull
  public static File createTempDockerComposeOverrideYml() throws IOException {
    final File tempDir = new File(PathManager.getTempPath());
    return FileUtil.createTempFile(tempDir, DOCKER_COMPOSE_OVERRIDE, YML_EXTENSION, true);
  }

  @NotNull
  public static String parseServiceContainerName(@NotNull String stdout) {
    // Takes the last line of the trimmed output. For "Creating...\r\nproj_web_1\r\n" the trim
    // removes the trailing CRLF, and the later of the last \n and \r marks the line start. With no
    // line break, last is -1 and the whole string is returned.
    final String trimmedStdout = StringUtil.trim(stdout);
    final int last = Math.max(trimmedStdout.lastIndexOf("\n"), trimmedStdout.lastIndexOf("\r"));
    return trimmedStdout.substring(last + 1).trim();
  }

  @Nullable
  public static String parseDockerStartCmd(@NotNull String s) {
    final Matcher matcher = DOCKER_START_PATTERN.matcher(s);
    if (matcher.matches()) {
      // The captured name is trimmed, so trailing spaces after the container name are dropped.
      return matcher.group("name").trim();
    }
    return null;
  }

  @NotNull
  static Optional<Matcher> matches(@NotNull String s, @NotNull Iterable<Pattern> patterns) {
    for (Pattern pattern : patterns) {
      final Matcher matcher = pattern.matcher(s);
      if (matcher.matches()) {
        return Optional.of(matcher);
      }
    }
    return Optional.empty();
  }

  @NotNull
  public static ServiceContainers listServiceContainerNames(@NotNull final ProcessOutput dockerComposeProcessOutput) {
    final Set<String> allServices = new LinkedHashSet<>();

    // Volume and network creation lines are counted as matched so they don't clear
    // allErrLinesMatched.
    final List<Pattern> ignorePatterns = Arrays.asList(
      Pattern.compile("Creating volume \".*\" with .* driver"), //NON-NLS
      Pattern.compile("Creating network \".*\" with .* driver") //NON-NLS
    );

    // "proj_db_1 is up-to-date" gives "proj_db_1", which goes into both result sets.
    final List<Pattern> upToDatePatterns = Collections.singletonList(
      Pattern.compile("(?<container>.*) is up-to-date")
    );

    // "Recreating proj_web_1" gives "proj_web_1". This is tried before the up-to-date pattern, so
    // a line starting with one of these verbs is captured here even if it ends in "is up-to-date".
    final List<Pattern> patterns = Collections.singletonList(
      Pattern.compile("(?:Starting|Creating|Recreating) (?<container>.+)")
    );

    final Set<String> upToDateServices = new LinkedHashSet<>();

    // Becomes false once any non-empty line fits none of the three pattern groups; it only decides
    // whether the debug dump below is written.
    boolean allErrLinesMatched = true;
    for (String line : dockerComposeProcessOutput.getStderrLines()) {
      // Blank lines are skipped and never count as unmatched.
      if (StringUtil.isEmpty(line)) continue;

      boolean matched = false;

      // Skip lines about Compose network and volume creation, they carry no container names
      final Optional<Matcher> ignoreMatcher = matches(line, ignorePatterns);
      if (ignoreMatcher.isPresent()) {
        matched = true;
      }

      if (!matched) {
        final Optional<Matcher> matcher = matches(line, patterns);
        if (matcher.isPresent()) {
          final String serviceContainerName = matcher.get().group("container").trim();
          allServices.add(serviceContainerName);
          matched = true;
        }
      }

      if (!matched) {
        final Optional<Matcher> matcher = matches(line, upToDatePatterns);
        if (matcher.isPresent()) {
          final String serviceContainerName = matcher.get().group("container").trim();
          allServices.add(serviceContainerName);
          upToDateServices.add(serviceContainerName);
          matched = true;
        }
      }

      if (!matched) {
        allErrLinesMatched = false;
      }
    }

    // Unmatched lines are only logged; the names gathered so far are still returned.
    if (!allErrLinesMatched && LOG.isDebugEnabled()) {
      LOG.debug("Failed to locate container names in every line of Docker Compose output.\n" +
                "stderr:\n",
                dockerComposeProcessOutput.getStderr(),
                "\nstdout:\n" + dockerComposeProcessOutput.getStdout());
    }

    // upToDateServices is always a subset of allServices, since every up-to-date name is added to
    // both.
    return new ServiceContainers(allServices, upToDateServices);
  }

  /**
   * Result of listServiceContainerNames: the given sets are stored as passed, not copied.
   */
  public static class ServiceContainers {
    @NotNull
    private final Set<String> myAllServices;

    @NotNull
    private final Set<String> myUpToDateServices;

    public ServiceContainers(@NotNull Set<String> allServices, @NotNull Set<String> upToDateServices) {
      myAllServices = allServices;
      myUpToDateServices = upToDateServices;
    }

    @NotNull
    public Set<String> getAllServices() {
      return myAllServices;
    }

    @NotNull
    public Set<String> getUpToDateServices() {
      return myUpToDateServices;
    }
  }

  @NotNull
  public static String extractErrorMessage(@NotNull ServerRuntimeException e) {
    // A null message falls back to the exception's toString.
    final String message = e.getMessage();
    if (message == null) return e.toString();

    // For 'Error: {"message":"no such image"}' this returns "no such image"; messages without that
    // JSON shape are returned whole.
    final Matcher matcher = SERVER_RUNTIME_EXCEPTION_MESSAGE_PATTERN.matcher(message);
    return matcher.matches()
           ? matcher.group("body")
           : message;
  }

  @NotNull
  public static DockerEnvVar[] filterDockerEnvs(@NotNull DockerEnvVar[] vars) {
    // Returns a new array without DOCKER_HOST, DOCKER_TLS_VERIFY and DOCKER_CERT_PATH entries,
    // keeping the order of the rest.
    return Arrays.stream(vars)
      .filter(envVar -> !DOCKER_ENV_VARS.contains(envVar.getName()))
      .toArray(DockerEnvVar[]::new);
  }

  @Nullable
  public static String extractHostPath(@NotNull String volume) {
    // Stays -1, meaning "no host path", unless one of the two forms below applies.
    int i = -1;

    // Relative, home-based or absolute paths: the host part ends at the first colon, so
    // "./data:/app" gives "./data".
    if (volume.startsWith(".") || volume.startsWith("~") || volume.startsWith("/")) {
      i = volume.indexOf(':');
    }

    // A drive-letter path such as "C:\data:/app" skips the drive colon and ends at the next one,
    // giving "C:\data"; this check runs last and overrides the one above.
    if (volume.length() > 1 && volume.charAt(1) == ':') {
      i = volume.indexOf(':', 2);
    }

    // Named volumes like "data:/app", and paths with no separating colon, give null.
    return i != -1 ? volume.substring(0, i) : null;
  }

  public static void setupSharedVolume(@NotNull DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder,
                                       @NotNull DockerComposeServiceBuilder<?, ?> serviceBuilder,
                                       @NotNull AbstractServiceCmd<?> cmd,
                                       @NotNull List<Path> configurationPaths,
                                       @Nullable DockerVolumeBinding[] bindings) {
    // Without a shared volume the service is left unchanged.
    final SharedVolume sharedVolume = cmd.getSharedVolume();
    if (sharedVolume != null) {
      // V1 configurations always use volumes_from.
      if (configurationBuilder instanceof DockerComposeConfigurationV1Builder) {
        setupSharedVolumesFrom(serviceBuilder, cmd, sharedVolume);
      }
      else if (configurationBuilder instanceof DockerComposeConfigurationV2Builder) {
        final DockerComposeConfigurationV2Builder configurationV2Builder = (DockerComposeConfigurationV2Builder)configurationBuilder;
        final String version = configurationV2Builder.getVersion();
        final String majorVersion = DockerComposeConfigurationParserUtil.getMajorVersion(version);
        // Major version "2" also uses volumes_from. Other versions call prePopulateSharedVolume
        // with the runtime, paths, version and environment first, and only then declare and bind
        // the named volume.
        if ("2".equals(majorVersion)) {
          setupSharedVolumesFrom(serviceBuilder, cmd, sharedVolume);
        }
        else {
          final RemoteDockerRuntime dockerRuntime = cmd.getDockerRuntime();
          DockerComposeIntegrationService.getInstance()
            .prePopulateSharedVolume(dockerRuntime, configurationPaths, version, sharedVolume, cmd.getEnvs());
          setupSharedServiceVolume(configurationV2Builder, serviceBuilder, bindings, sharedVolume);
        }
      }
      else {
        // Reached only for a builder that is neither the V1 nor the V2 type.
        throw new IllegalStateException("Unsupported Docker Compose version");
      }
    }
  }

  /**
   * Throws for a V2 builder whose major version is not "2"; V1 builders and any other builder
   * types pass without a check.
   */
  public static void assertVolumesFromOptionSupported(@NotNull DockerComposeConfigurationBuilder<?, ?, ?> builder) {
    if (builder instanceof DockerComposeConfigurationV2Builder) {
      final String version = ((DockerComposeConfigurationV2Builder)builder).getVersion();
      final String majorVersion = DockerComposeConfigurationParserUtil.getMajorVersion(version);
      if (!"2".equals(majorVersion)) {
        throw new IllegalArgumentException("Unsupported docker compose configuration version: " + version);
      }
    }
  }

  @NotNull
  public static DockerComposeConfigurationV2 setupSharedService(@NotNull String configurationVersion,
                                                                @NotNull SharedVolume sharedVolume) {
    // Builds a separate V2 configuration holding one top-level named volume and one service. That
    // service runs /bin/true from the shared image, binds the image's volume path to the named
    // volume and has network mode "none".
    final DockerComposeConfigurationV2Builder configurationBuilder = new DockerComposeConfigurationV2Builder();

    configurationBuilder.withVersion(configurationVersion);

    if (LOG.isDebugEnabled()) {
      LOG.debug("Create service " + sharedVolume.getServiceName() + " to share " + sharedVolume.getImage() +
                " image volume " + sharedVolume.getVolumePath() + " using named volume " + sharedVolume.getVolumeName());
    }

    configurationBuilder.addVolume(sharedVolume.getVolumeName());

    final DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl(sharedVolume.getVolumePath(), sharedVolume.getVolumeName(), true);
    final DockerComposeServiceV2Builder helpersServiceBuilder = configurationBuilder.addService(sharedVolume.getServiceName());

    helpersServiceBuilder
      .withCommand("/bin/true")
      .withImage(sharedVolume.getImage())
      .withBindVolumes(new DockerVolumeBinding[]{binding})
      .withNetworkMode(NETWORK_MODE_NONE);

    return configurationBuilder.build();
  }

  /**
   * Declares the named volume at the top level, then gives the service the caller's bindings plus
   * one binding of the image volume path to that named volume.
   */
  private static void setupSharedServiceVolume(@NotNull DockerComposeConfigurationV2Builder configurationBuilder,
                                               @NotNull DockerComposeServiceBuilder<?, ?> serviceBuilder,
                                               @Nullable DockerVolumeBinding[] bindings,
                                               @NotNull SharedVolume sharedVolume) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Share " + sharedVolume.getImage() + " image volume " + sharedVolume.getVolumePath()
                + " using named volume " + sharedVolume.getVolumeName());
    }

    configurationBuilder.addVolume(sharedVolume.getVolumeName());

    final DockerVolumeBindingImpl binding = new DockerVolumeBindingImpl(sharedVolume.getVolumePath(), sharedVolume.getVolumeName(), true);
    // A null bindings array yields a one-element array holding only the new binding.
    serviceBuilder.withBindVolumes(append(bindings, binding, DockerVolumeBinding.class));
  }

  private static void setupSharedVolumesFrom(@NotNull DockerComposeServiceBuilder<?, ?> serviceBuilder,
                                             @NotNull AbstractServiceCmd<?> cmd,
                                             @NotNull SharedVolume sharedVolume) {
    LOG.debug("Using volumes_from to share " + sharedVolume + " container volume " + sharedVolume.getVolumePath());

    // Adds a read-only volumes_from entry for the shared container after any entries the command
    // already carries.
    serviceBuilder.withVolumesFrom(append(cmd.getVolumesFrom(),
                                          readOnlyVolumesFrom(sharedVolume.getContainer()),
                                          DockerVolumesFrom.class));
  }

  @NotNull
  private static DockerVolumesFrom readOnlyVolumesFrom(@NotNull String container) {
    // Minimal volumes_from entry that reports the given container id and is always read-only.
    return new DockerVolumesFrom() {
      @Override
      public String getContainerId() {
        return container;
      }

      @Override
      public boolean isReadOnly() {
        return true;
      }
    };
  }

  @NotNull
  @Contract(pure = true)
  public static <T> T[] append(@Nullable final T[] src, @Nullable final T element, @NotNull Class<T> componentType) {
    // For null src a one-element array of componentType is created, so the result's runtime type
    // is always T[]; a null element is stored as is.
    if (src == null) {
      @SuppressWarnings("unchecked")
      final T[] array = (T[])Array.newInstance(componentType, 1);
      array[0] = element;
      return array;
    }
    return ArrayUtil.append(src, element, componentType);
  }

  @NotNull
  public static File writeDockerComposeOverrideYml(@NotNull DockerComposeConfiguration configuration) throws IOException {
    // The configuration is serialized into a new temporary file and the file is returned. The
    // finally block closes the writer even when serialization throws, but the partly written file
    // is not deleted.
    final File tempFile = ServiceCmdExecUtils.createTempDockerComposeOverrideYml();
    final FileWriter output = new FileWriter(tempFile);
    try {
      DockerComposeConfigurationSerializer.newInstance().serialize(output, configuration);
    } finally {
      output.close();
    }
    return tempFile;
  }
}
