/*
 * Helpers for running Docker Compose service commands. They build a compose configuration builder
 * that matches the format of the parsed main file, collect named volumes, create a temporary
 * override YAML file, and read compose or docker output to find container names.
 * listServiceContainerNames scans stderr into a ServiceContainers value.
 * tryFindServiceContainerName then searches that value's up-to-date set using the underscore rule
 * of isServiceContainerName. isServiceContainer instead inspects the container and checks its
 * compose service label, and the last two helpers tidy error text and environment variables.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.collect.ImmutableSet;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1Builder;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2Builder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.io.IOException;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServiceCmdExecUtils {
  private static final Logger LOG = Logger.getInstance(ServiceCmdExecUtils.class);
  public static final String EMPTY_COMMAND = "";

  private static final String DOCKER_COMPOSE_OVERRIDE = "docker-compose.override.";
  private static final String YML_EXTENSION = ".yml";
  /**
   * Must match the whole string, so "$docker start web_1 " yields "web_1" after trimming, while
   * any text before "$docker" gives null.
   */
  private static final Pattern DOCKER_START_PATTERN = Pattern.compile("\\$docker start (?<name>.+)");
  private static final String DOCKER_COMPOSE_SERVICE_NAME_LABEL = "com.docker.compose.service";
  /**
   * (?s) lets .* cross line breaks, so the JSON body may sit anywhere in a multi-line message; the
   * greedy body group runs to the last "} in it.
   */
  private static final Pattern SERVER_RUNTIME_EXCEPTION_MESSAGE_PATTERN = Pattern.compile("(?s).*\\{\"message\":\"(?<body>.*)\"\\}.*");

  private static final ImmutableSet<String> DOCKER_ENV_VARS = ImmutableSet.of("DOCKER_HOST", "DOCKER_TLS_VERIFY", "DOCKER_CERT_PATH");

  private ServiceCmdExecUtils() {
  }

  /**
   * The visitor picks a builder matching the parsed file's format: a V1 file gets an empty V1
   * builder and the volumes are ignored, while a V2 file gets a builder carrying the same version
   * plus every given volume.
   */
  @NotNull
  public static DockerComposeConfigurationBuilder<?, ?, ?> createConfigurationBuilder(@NotNull Path mainConfigurationPath,
                                                                                      @NotNull Collection<String> volumes) throws IOException {
    DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder =
      DockerComposeConfigurationParser.newInstance()
        .parseBean(mainConfigurationPath.toString())
        .accept(new DockerComposeConfiguration.Visitor<DockerComposeConfigurationBuilder<?, ?, ?>>() {
          @Override
          public DockerComposeConfigurationV1Builder visit(@NotNull DockerComposeConfigurationV1 configuration) {
            return new DockerComposeConfigurationV1Builder();
          }

          @Override
          public DockerComposeConfigurationV2Builder visit(@NotNull DockerComposeConfigurationV2 configuration) {
            final DockerComposeConfigurationV2Builder builder = new DockerComposeConfigurationV2Builder()
              .withVersion(configuration.getVersion());

            // Compose V2 files must declare named volumes at the top level before services can
            // refer to them, so each one is added to the builder.
            for (final String volume : volumes) {
              builder.addVolume(volume);
            }

            return builder;
          }
        });

    return configurationBuilder;
  }

  /**
   * A null array yields an empty set; otherwise only host paths accepted by isNamedVolumeBind are
   * kept, in first-seen order, with duplicates collapsed by the set.
   */
  @NotNull
  public static Set<String> collectNamedVolumes(@Nullable final DockerVolumeBinding[] bindings) {
    if (bindings == null) {
      return Collections.emptySet();
    }

    final Set<String> volumes = new LinkedHashSet<>();

    for (final DockerVolumeBinding bind : bindings) {
      final String bindPath = bind.getHostPath();
      if (bindPath != null && DockerComposeConfigurationUtil.isNamedVolumeBind(bindPath)) {
        volumes.add(bindPath);
      }
    }

    return volumes;
  }

  @NotNull
  public static File createTempDockerComposeOverrideYml() throws IOException {
    final File tempDir = new File(PathManager.getTempPath());
    // The name starts with the override prefix and ends in .yml, with a generated middle part, and
    // the file goes into the IDE temp directory.
    final File file = FileUtil.createTempFile(tempDir, DOCKER_COMPOSE_OVERRIDE, YML_EXTENSION, true);

    return file;
  }

  // The container name is taken from the last line of the output.
  @NotNull
  public static String parseServiceContainerName(@NotNull String stdout) {
    // Trimming first drops a trailing newline, so the last line is never empty; taking the later
    // of \n and \r handles both line endings. Example: "a\r\nweb_1\n" trims to "a\r\nweb_1", the
    // last \n is at index 2, and the result is "web_1". With no break, -1 + 1 gives 0 and the
    // whole trimmed text is returned.
    final String trimmedStdout = StringUtil.trim(stdout);
    final int last = Math.max(trimmedStdout.lastIndexOf("\n"), trimmedStdout.lastIndexOf("\r"));
    return trimmedStdout.substring(last + 1).trim();
  }

  @Nullable
  public static String parseDockerStartCmd(@NotNull String s) {
    final Matcher matcher = DOCKER_START_PATTERN.matcher(s);

    return (matcher.matches()) ? matcher.group("name").trim() : null;
  }

  /**
   * Patterns are tried in iteration order, and the first whole-string match wins, so callers
   * control priority through list order.
   */
  @NotNull
  static Optional<Matcher> matches(@NotNull String s, @NotNull Iterable<Pattern> patterns) {
    for (final Pattern pattern : patterns) {
      final Matcher matcher = pattern.matcher(s);
      if (matcher.matches()) {
        return Optional.of(matcher);
      }
    }

    return Optional.empty();
  }

  @NotNull
  static Optional<String> tryFindServiceContainerName(@NotNull ServiceContainers serviceContainers,
                                                      @Nullable final String serviceName) {
    // Only the up-to-date set is searched, and the first name in insertion order that passes the
    // underscore test is returned.
    for (final String containerName : serviceContainers.getUpToDateServices()) {
      if (isServiceContainerName(containerName, serviceName)) {
        return Optional.of(containerName);
      }
    }

    return Optional.empty();
  }

  // A container belongs to the service when its name contains the service name between underscores.
  static boolean isServiceContainerName(@NotNull String containerName, @Nullable String serviceName) {
    // For service "web", "proj_web_1" matches because it contains "_web_". A null service name
    // turns into the text "_null_".
    return containerName.contains("_" + serviceName + "_");
  }

  public static boolean isServiceContainer(@NotNull RemoteDockerApplicationRuntime container, @Nullable String serviceName)
    throws ServerRuntimeException {
    // A null name returns false before any inspect call is made.
    if (serviceName == null) {
      return false;
    }

    // inspect may throw ServerRuntimeException, which is passed on to the caller; when labels are
    // null, the result is false.
    final DockerAgentContainerInspection inspect = container.inspect();

    if (inspect.getLabels() != null) {
      for (final DockerLabel label : inspect.getLabels()) {
        if (DOCKER_COMPOSE_SERVICE_NAME_LABEL.equals(label.getKey()) && serviceName.equals(label.getValue())) {
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  public static ServiceContainers listServiceContainerNames(@NotNull ProcessOutput dockerComposeProcessOutput) {
    final Set<String> allServices = new LinkedHashSet<>();

    // Volume and network creation lines are checked first because they also begin with "Creating"
    // and would otherwise be recorded as containers.
    final List<Pattern> ignorePatterns = Arrays.asList(Pattern.compile("Creating volume \".*\" with .* driver"),
                                                       Pattern.compile("Creating network \".*\" with .* driver"));
    final List<Pattern> upToDatePatterns = Collections.singletonList(Pattern.compile("(?<container>.*) is up-to-date"));
    // "Starting proj_db_1" yields container "proj_db_1"; the captured text is trimmed before it is
    // stored.
    final List<Pattern> patterns = Collections.singletonList(Pattern.compile("(?:Starting|Creating|Recreating) (?<container>.+)"));

    final Set<String> upToDateServices = new LinkedHashSet<>();

    boolean allErrLinesMatched = true;

    for (String line : dockerComposeProcessOutput.getStderrLines()) {
      if (StringUtil.isNotEmpty(line)) {
        Optional<Matcher> ignoreMatcher = matches(line, ignorePatterns);
        boolean matched = ignoreMatcher.isPresent();
        if (!matched) {
          Optional<Matcher> matcher = matches(line, patterns);
          if (matcher.isPresent()) {
            final String serviceContainerName = matcher.get().group("container").trim();
            allServices.add(serviceContainerName);
            matched = true;
          }
        }
        // The up-to-date pattern is tried only when neither earlier list matched, and its names go
        // into both sets, so allServices is always a superset of upToDateServices.
        if (!matched) {
          Optional<Matcher> matcher = matches(line, upToDatePatterns);
          if (matcher.isPresent()) {
            final String serviceContainerName = matcher.get().group("container").trim();
            allServices.add(serviceContainerName);
            upToDateServices.add(serviceContainerName);
            matched = true;
          }
        }

        // Blank lines are skipped; one unmatched non-empty line clears the flag, which only
        // switches on the debug dump below.
        allErrLinesMatched = allErrLinesMatched && matched;
      }
    }

    if (!allErrLinesMatched && LOG.isDebugEnabled()) {
      LOG.debug("Failed to locate container names in every line of Docker Compose output.\n" +
                "stderr:\n", dockerComposeProcessOutput.getStderr(),
                "\nstdout:\n" + dockerComposeProcessOutput.getStdout());
    }

    // Both sets are handed over without copying and keep the order in which lines appeared.
    return new ServiceContainers(allServices, upToDateServices);
  }


  // Returns the body of a {"message":"..."} error response if the message contains one.
  @NotNull
  public static String extractErrorMessage(@NotNull ServerRuntimeException e) {
    String message = e.getMessage();
    // A null message falls back to the exception's toString, so the result is never null.
    if (message == null) {
      return e.toString();
    }
    final Matcher matcher = SERVER_RUNTIME_EXCEPTION_MESSAGE_PATTERN.matcher(message);
    // Example: 'Error {"message":"no such container"}' becomes "no such container"; text without
    // that shape is returned unchanged.
    message = matcher.matches() ? matcher.group("body") : message;
    return message;
  }


  @NotNull
  public static DockerEnvVar[] filterDockerEnvs(@NotNull DockerEnvVar[] vars) {
    // Returns a new array without the variables named in DOCKER_ENV_VARS and keeps the order of
    // the rest.
    return Arrays.stream(vars)
      .filter(var -> !DOCKER_ENV_VARS.contains(var.getName()))
      .toArray(DockerEnvVar[]::new);
  }

  /**
   * Plain holder of two sets of container names; it stores the caller's sets as given.
   */
  public static class ServiceContainers {
    @NotNull private final Set<String> myAllServices;
    @NotNull private final Set<String> myUpToDateServices;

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
}
