/*
 * Collects Docker extra-host entries as "hostname:IP" strings, keeping order and duplicates. Start
 * with builder(), call addExtraHosts any number of times, then call build to get them as an array.
 */
package com.intellij.docker.remote.run.common;

import com.google.common.collect.ImmutableList;
import com.intellij.docker.remote.settings.DockerExtraHost;
import com.intellij.util.ArrayUtilRt;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExtraHostsBuilder {
  private final ImmutableList.Builder<String> myExtraHosts = ImmutableList.builder();

  private ExtraHostsBuilder() {
  }

  @NotNull
  public static ExtraHostsBuilder builder() {
    return new ExtraHostsBuilder();
  }

  @NotNull
  public ExtraHostsBuilder addExtraHosts(@NotNull List<DockerExtraHost> extraHosts) {
    for (DockerExtraHost extraHost : extraHosts) {
      String hostname = extraHost.getHostname();
      String IP = extraHost.getIP();
      myExtraHosts.add(hostname + ":" + IP);
    }

    return this;
  }

  @NotNull
  public String[] build() {
    return ArrayUtilRt.toStringArray(myExtraHosts.build());
  }
}
