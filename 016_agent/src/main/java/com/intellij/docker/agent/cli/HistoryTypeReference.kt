/*
 * Jackson type token for deserializing an array of DockerCli.History entries.
 */
package com.intellij.docker.agent.cli

import com.fasterxml.jackson.core.type.TypeReference

class HistoryTypeReference : TypeReference<Array<DockerCli.History>>()
