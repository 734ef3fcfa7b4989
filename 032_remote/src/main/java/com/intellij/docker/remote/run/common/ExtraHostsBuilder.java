/*
 * Turns extra-host entries into "hostname:IP" strings and returns them as an array.
 */
package com.intellij.docker.remote.run.common;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.remote.settings.DockerExtraHost;
import com.intellij.util.ArrayUtilRt;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExtraHostsBuilder {

  /**
   * Guava's list builder keeps duplicates and insertion order; build() can be called again and
   * returns everything added so far.
   */
  private final ImmutableList.Builder<String> myExtraHosts = ImmutableList.builder();

  private ExtraHostsBuilder() {
  }

  @NotNull
  public static ExtraHostsBuilder builder() {
    return new ExtraHostsBuilder();
  }

  @NotNull
  public ExtraHostsBuilder addExtraHosts(@NotNull List<DockerExtraHost> extraHosts) {
    for (DockerExtraHost element : extraHosts) {
      myExtraHosts.add(element.getHostname() + ":" + element.getIP());
    }
    return this;
  }

  public String @NotNull [] build() {
    return ArrayUtilRt.toStringArray(myExtraHosts.build());
  }
}
