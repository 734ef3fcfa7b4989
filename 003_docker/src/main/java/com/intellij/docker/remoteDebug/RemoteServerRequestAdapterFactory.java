package com.intellij.docker.remoteDebug;

import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.extensions.ExtensionPointName;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a run configuration of the IDE (a language's debug configuration) debug a command that a Docker container
 * runs: it recognizes the command lines it can debug, and binds the request of the Docker before-run task that starts
 * the container to the run configuration. Registered on {@link #EP_NAME}.
 */
public abstract class RemoteServerRequestAdapterFactory {
  public static final ExtensionPointName<RemoteServerRequestAdapterFactory> EP_NAME =
    ExtensionPointName.create("com.intellij.docker.remoteServer.requestAdapterFactory");

  /**
   * The first registered factory that recognizes the command line; null when none does.
   */
  public static @Nullable RemoteServerRequestAdapterFactory findAdapterFactory(@NotNull String commandLine) {
    for (RemoteServerRequestAdapterFactory factory : EP_NAME.getExtensionList()) {
      if (factory.recognizeCommandLine(commandLine) != null) return factory;
    }
    return null;
  }

  /**
   * How this factory debugs the command line; null when it cannot.
   */
  public abstract @Nullable CommandLineAdjuster recognizeCommandLine(@NotNull String commandLine);

  /**
   * Puts in the request what the run configuration needs to debug the command in the container.
   */
  public abstract void bind(@NotNull Map<String, String> request, @NotNull RunConfiguration runConfig);

  public interface CommandLineAdjuster {
    /**
     * The type of the run configurations that debug the command; null when there is none.
     */
    @Nullable ConfigurationType getConfigurationType();
  }
}
