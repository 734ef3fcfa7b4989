package com.intellij.docker

import com.intellij.docker.agent.DockerAgent
import com.intellij.remoteServer.util.AgentTaskExecutor
import com.intellij.remoteServer.util.ServerRuntimeException

/** A new agent connected to the engine of the configuration; a failure to connect is thrown. */
fun createAgent(config: DockerCloudConfiguration): DockerAgent {
  val agent = DockerAgent.createInstance()
  DockerAgentConnector(config, agent, AgentTaskExecutor()).connect({}) { throw ServerRuntimeException(it) }
  return agent
}
