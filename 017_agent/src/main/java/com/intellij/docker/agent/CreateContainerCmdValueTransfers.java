/*
 * Fills a create command from another command's settings. ValueTransfer pushes each setting
 * through NotNullSetter, which writes the first non-null candidate and otherwise leaves the
 * target's value as it is. The two factory methods build the same ValueTransfer from the given
 * bind preparer. transferFromTo delegates to mergeWithPriority, with a config from
 * createEmptyConfig as the priority. In mergeWithPriority the source's host config is set before
 * any host-config field, because those later steps write into whatever host config the target
 * holds by then.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.Bind;

import java.util.function.Function;

/**
 * Copies the settings of one create command onto another. Where a priority config is given, its
 * values win over the copied ones.
 */
public final class CreateContainerCmdValueTransfers {
  private CreateContainerCmdValueTransfers() {
  }

  public static ValueTransfer createContainerCmdValueTransfer(Function<Bind[], Bind[]> prepareBinds) {
    return new ValueTransfer(prepareBinds);
  }

  /**
   * Builds exactly what createContainerCmdValueTransfer builds.
   */
  public static ValueTransfer createMergeForUpdate(Function<Bind[], Bind[]> prepareBinds) {
    return new ValueTransfer(prepareBinds);
  }

  public static final class ValueTransfer {
    /**
     * Applied to the source's binds before they reach the target; it receives null when the source
     * has no host config.
     */
    private final Function<Bind[], Bind[]> myPrepareBinds;

    private ValueTransfer(Function<Bind[], Bind[]> prepareBinds) {
      myPrepareBinds = prepareBinds;
    }

    public void transferFromTo(CreateContainerCmdConfig from, CreateContainerCmd to) {
      mergeWithPriority(DockerAgentContainerConfigImpl.createEmptyConfig(), from, to);
    }

    public void mergeWithPriority(DockerAgentContainerConfigImpl priority, CreateContainerCmdConfig from, CreateContainerCmd to) {
      // The host config carries the binds, links, port bindings and resource limits; the priority
      // values below replace the ones it brings.
      new NotNullSetter<com.github.dockerjava.api.model.HostConfig>() {
        @Override
        protected void doSet(com.github.dockerjava.api.model.HostConfig value) {to.withHostConfig(value);}
      }.set(from.getHostConfig());
      // Priority bindings win; otherwise the prepared source binds are used. prepareBinds runs
      // either way, since the arguments to set are evaluated before it is called.
      new NotNullSetter<Bind[]>() {
        @Override
        protected void doSet(Bind[] value) {to.getHostConfig().withBinds(value);}
      }.set(priority.createCmdVolumeBindings(), myPrepareBinds.apply(from.getHostConfig() == null ? null : from.getHostConfig().getBinds()));
      // Links, port bindings and publish-all come only from the priority config. The source's own
      // values arrive inside the host config set above, and a non-null priority value overwrites
      // them there.
      new NotNullSetter<com.github.dockerjava.api.model.Link[]>() {
        @Override
        protected void doSet(com.github.dockerjava.api.model.Link[] value) {to.getHostConfig().withLinks(value);}
      }.set(priority.createCmdLinks());
      new NotNullSetter<com.github.dockerjava.api.model.Ports>() {
        @Override
        protected void doSet(com.github.dockerjava.api.model.Ports value) {to.getHostConfig().withPortBindings(value);}
      }.set(priority.createCmdPortBindings());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.getHostConfig().withPublishAllPorts(value);}
      }.set(priority.getPublishAllPorts());

      // From here on, settings go onto the command itself. Those with only a source candidate,
      // such as the attach flags, keep the target's value when the source's is null.
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withAttachStdin(value);}
      }.set(from.isAttachStdin());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withAttachStdout(value);}
      }.set(from.isAttachStdout());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withAttachStderr(value);}
      }.set(from.isAttachStderr());
      // Priority first, then source. A priority command ["sh"] with source ["run"] gives ["sh"]; a
      // null priority gives ["run"]; both null leave the target's command. An empty priority array
      // is not null, so it still wins.
      new NotNullSetter<String[]>() {
        @Override
        protected void doSet(String[] value) {to.withCmd(value);}
      }.set(priority.getCommand(), from.getCmd());
      new NotNullSetter<String>() {
        @Override
        protected void doSet(String value) {to.withDomainName(value);}
      }.set(from.getDomainName());
      new NotNullSetter<String[]>() {
        @Override
        protected void doSet(String[] value) {to.withEntrypoint(value);}
      }.set(priority.getEntrypoint(), from.getEntrypoint());
      // Environment from the priority config replaces the source's list as a whole rather than
      // adding to it.
      new NotNullSetter<String[]>() {
        @Override
        protected void doSet(String[] value) {to.withEnv(value);}
      }.set(priority.createCmdEnvVars(), from.getEnv());
      new NotNullSetter<com.github.dockerjava.api.model.ExposedPort[]>() {
        @Override
        protected void doSet(com.github.dockerjava.api.model.ExposedPort[] value) {to.withExposedPorts(value);}
      }.set(from.getExposedPorts());
      new NotNullSetter<String>() {
        @Override
        protected void doSet(String value) {to.withHostName(value);}
      }.set(from.getHostName());
      new NotNullSetter<java.util.Map<String, String>>() {
        @Override
        protected void doSet(java.util.Map<String, String> value) {to.withLabels(value);}
      }.set(from.getLabels());
      new NotNullSetter<String>() {
        @Override
        protected void doSet(String value) {to.withMacAddress(value);}
      }.set(from.getMacAddress());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withNetworkDisabled(value);}
      }.set(from.isNetworkDisabled());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withStdInOnce(value);}
      }.set(from.isStdInOnce());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withStdinOpen(value);}
      }.set(from.isStdinOpen());
      new NotNullSetter<Boolean>() {
        @Override
        protected void doSet(Boolean value) {to.withTty(value);}
      }.set(from.isTty());
      new NotNullSetter<String>() {
        @Override
        protected void doSet(String value) {to.withUser(value);}
      }.set(from.getUser());
      new NotNullSetter<com.github.dockerjava.api.model.Volume[]>() {
        @Override
        protected void doSet(com.github.dockerjava.api.model.Volume[] value) {to.withVolumes(value);}
      }.set(priority.createCmdVolumes(), from.getVolumes());
      new NotNullSetter<String>() {
        @Override
        protected void doSet(String value) {to.withWorkingDir(value);}
      }.set(from.getWorkingDir());
      // The name comes only from the priority config, never from the source, so without a priority
      // name this transfer sets no name.
      new NotNullSetter<String>() {
        @Override
        protected void doSet(String value) {to.withName(value);}
      }.set(priority.getContainerName());
    }
  }
}
