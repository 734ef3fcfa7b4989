/*
 * Gets a merged configuration by running the configured docker-compose executable with the config
 * command over the given files and deserializing its standard output with the stream parser. The
 * executable path doubles as the cache key, so the caching wrapper parses again when that setting
 * changes. On the event dispatch thread the work runs under a modal, non-cancellable progress
 * dialog and the call still returns its result synchronously.
 */
package com.intellij.docker.compose.configuration.beans.parse;

import com.google.common.base.Preconditions;
import com.intellij.docker.DockerSettings;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.PathUtil;

import java.io.IOException;
import java.io.StringReader;
import java.time.Duration;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ToolBasedDockerComposeConfigurationParser implements DockerComposeConfigurationParser {

  private static final Logger LOG = Logger.getInstance(ToolBasedDockerComposeConfigurationParser.class);

  private final DockerComposeConfigurationStreamParser myDeserializer;

  ToolBasedDockerComposeConfigurationParser(DockerComposeConfigurationStreamParser deserializer) {
    myDeserializer = deserializer;
  }

  @Override
  @Nullable
  public Object getEssentialInfoForCaching() {
    // A non-null key tells the caching wrapper that results may be reused while the tool path
    // stays the same.
    return getDockerComposePath();
  }

  @Override
  public @NotNull DockerComposeConfiguration parseBean(@NotNull List<String> dockerComposeFilePaths) throws IOException {
    Preconditions.checkArgument(!dockerComposeFilePaths.isEmpty(), "Got empty dockerComposeFilePaths");
    if (ApplicationManager.getApplication().isDispatchThread()) {
      // run in progress manager
      return ProgressManager.getInstance().runProcessWithProgressSynchronously(
        (ThrowableComputable<DockerComposeConfiguration, IOException>)() -> {
          // An IOException thrown inside the computable is passed back to the caller of
          // runProcessWithProgressSynchronously.
          return parseBeanImpl(dockerComposeFilePaths);
        }, "Processing Docker Compose Configuration...", false, null);
    }
    return parseBeanImpl(dockerComposeFilePaths);
  }

  private @NotNull DockerComposeConfiguration parseBeanImpl(@NotNull List<String> dockerComposeFilePaths) throws IOException {
    GeneralCommandLine commandBuilder = new GeneralCommandLine(getDockerComposePath());
    // The working directory is the folder of the first file, so paths the tool resolves relative
    // to its working directory start there.
    commandBuilder.setWorkDirectory(PathUtil.getParentPath(dockerComposeFilePaths.get(0)));
    for (String path : dockerComposeFilePaths) {
      // Each file gets its own --file pair in list order, which compose uses as the order of
      // merging.
      commandBuilder.addParameters("--file", path);
    }
    commandBuilder.addParameter("config");
    // Stderr is kept apart so standard output holds only the YAML to deserialize and stderr can be
    // checked on its own.
    commandBuilder.setRedirectErrorStream(false);
    CapturingProcessHandler handler;
    try {
      handler = new CapturingProcessHandler(commandBuilder);
    }
    catch (ExecutionException e) {
      // A launch failure caused by an IOException is rethrown as is; any other cause is wrapped in
      // a new IOException.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new IOException(e.getCause());
    }

    // The tool gets five seconds and is destroyed if it runs longer.
    ProcessOutput processOutput = handler.runProcess((int)Duration.ofSeconds(5).toMillis(), true);
    // A non-zero exit fails with the tool's stderr in the message; a zero exit with stderr text
    // only logs a warning and parsing continues.
    if (processOutput.getExitCode() != 0 || !processOutput.getStderr().trim().isEmpty()) {
      if (processOutput.getExitCode() != 0) {
        throw new IOException("Process `docker-compose config` failed.\n" + processOutput.getStderr());
      }
      else {
        // Newlines in the prepared command are replaced so the command stays on one log line.
        LOG.warn(String.format("Process `%s` wrote something into stderr, may be precursor of a problem.\n%s",
                               commandBuilder.getPreparedCommandLine().replace('\n', ' '), processOutput.getStderr()));
      }
    }
    return myDeserializer.parseBean(new StringReader(processOutput.getStdout()));
  }

  private static @NotNull String getDockerComposePath() {
    return DockerSettings.getInstance().getDockerComposePath();
  }
}
