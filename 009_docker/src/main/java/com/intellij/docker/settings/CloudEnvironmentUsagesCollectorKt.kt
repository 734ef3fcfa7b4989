/*
 * Declares the "cloud.tools" statistics event group at version 5 and registers two events in it.
 * One reports an installed command-line tool, with its tool field limited to a fixed list of
 * names. The other reports that a config exists, with its only allowed value being the kubeconfig
 * identifier.
 */
@file:JvmName("CloudEnvironmentUsagesCollectorKt")

package com.intellij.docker.settings

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields

internal val GROUP = EventLogGroup("cloud.tools", 5)

/**
 * These are the only values the tool field of TOOL_INSTALLED accepts.
 */
internal val CLI_EXECUTABLES = listOf(
  "ansible",
  "aws",
  "chef",
  "docker",
  "dsc",
  "eksctl",
  "gcloud",
  "helm",
  "kind",
  "kubectl",
  "microk8s",
  "minikube",
  "packer",
  "podman",
  "pulumi",
  "puppet",
  "rancher",
  "skaffold",
  "telepresence",
  "terraform",
  "tfswitch"
)

internal val TOOL_INSTALLED = GROUP.registerEvent("tool.installed",
                                                  EventFields.String("tool", CLI_EXECUTABLES))

private const val KUBECONFIG_ID = "kubeconfig"

internal val CONFIG_EXISTS = GROUP.registerEvent("config.exists",
                                                 EventFields.String("config", listOf(KUBECONFIG_ID)))
