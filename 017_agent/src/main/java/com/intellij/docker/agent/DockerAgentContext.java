/*
 * Handed to each agent application. Its default methods reach through to the other objects: the
 * object mapper comes from the extended client and the connection state from the agent, so both
 * follow whatever those return at call time.
 */
package com.intellij.docker.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.ExecCreateCmd;
import com.github.dockerjava.api.command.ExecStartCmd;
import com.intellij.docker.agent.tty.ResizeContainerCmd;
import com.intellij.docker.agent.tty.ResizeExecCmd;
import com.intellij.remoteServer.agent.util.CloudAgentErrorHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;

import java.io.Closeable;

/**
 * What an agent application needs from its agent: the clients, the error handler, the logger and
 * the log manager.
 */
public interface DockerAgentContext {
  DockerAgent getAgent();

  DockerClientExt getClientExt();

  DockerClient getClient();

  CloudAgentErrorHandler getErrorHandler();

  DockerAgentLogManager getLogManager();

  CloudAgentLogger getLogger();

  default ObjectMapper getObjectMapper() {
    return getClientExt().getObjectMapper();
  }

  default boolean isConnected() {
    return getAgent().isConnected();
  }

  /**
   * Extends the plain client with exec start and exec create commands, keyed by exec id and
   * container id, and with resize commands; it is Closeable.
   */
  interface DockerClientExt extends Closeable {
    DockerClient getDockerClient();

    ObjectMapper getObjectMapper();

    ExecStartCmd jerseyExecStartCmd(String execId);

    ExecCreateCmd jerseyExecCreateCmd(String containerId);

    ResizeExecCmd resizeExecCmd();

    ResizeContainerCmd resizeContainerCmd();
  }
}
