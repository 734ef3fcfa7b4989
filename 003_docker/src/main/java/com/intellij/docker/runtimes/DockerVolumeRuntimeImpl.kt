package com.intellij.docker.runtimes

import com.intellij.docker.DockerDeploymentStatus
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.i18n.DockerBundle.message

/**
 * A volume node of a connection's tree.
 */
class DockerVolumeRuntimeImpl(context: DockerRuntimeContext, private var agentVolume: DockerAgentVolume) :
  DockerRuntimeBase(context, agentVolume.uniqueName), DockerPhysicalRuntime<DockerAgentVolume> {

  override fun internalSetAgentApplication(application: DockerAgentApplication) {
    agentVolume = application as DockerAgentVolume
    onSetAgentApplication()
  }

  override fun onSetAgentApplication() {
    super.onSetAgentApplication()
    silentlySetStatus(DockerDeploymentStatus.DEPLOYED.withCustomText(message("docker.service.status.text.configured")))
  }

  override fun getAgentApplication(): DockerAgentVolume = agentVolume
}
