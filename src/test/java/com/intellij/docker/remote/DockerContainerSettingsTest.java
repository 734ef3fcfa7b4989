/*
 * Tests DockerContainerSettings and its builders: the docker CLI options the settings produce,
 * clone equality, and the upgrade that binds the project folder. It also tests the env, port and
 * extra-host builders, and the extra-host screen that ShowSettingsUtil fills from queued answers.
 * Every test builds its own objects, but the extraHostScreen test shares the static Answers queue,
 * which it clears first.
 */
package com.intellij.docker.remote;

import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLinkImpl;
import com.intellij.docker.agent.settings.DockerPortBindingImpl;
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl;
import com.intellij.docker.remote.run.common.EnvsBuilder;
import com.intellij.docker.remote.run.common.ExtraHostsBuilder;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.docker.remote.settings.DockerExtraHost;
import com.intellij.docker.remote.settings.DockerExtraHostConfigurable;
import com.intellij.host.Answers;
import com.intellij.host.ProjectImpl;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The container settings that language plug-ins give their Docker interpreters, and what builds the
 * container's options from them.
 */
class DockerContainerSettingsTest {
  /**
   * Builds an extra host with both values set through its setters.
   */
  private static DockerExtraHost extraHost(String hostname, String ip) {
    DockerExtraHost host = new DockerExtraHost();
    host.setHostname(hostname);
    host.setIP(ip);
    return host;
  }

  @Test
  void settingsToCli() {
    DockerContainerSettings settings = new DockerContainerSettings();
    // Settings with nothing set produce an empty option string.
    assertEquals("", DockerContainerSettings.settingsToCli(settings));
    DockerPortBindingImpl udp = new DockerPortBindingImpl();
    udp.setContainerPort(53);
    udp.setHostPort(8053);
    udp.setProtocol("udp");
    DockerPortBindingImpl any = new DockerPortBindingImpl();
    any.setContainerPort(80);
    any.setHostIp("127.0.0.1");
    DockerLinkImpl link = new DockerLinkImpl();
    link.setName("db");
    DockerVolumeBindingImpl volume = new DockerVolumeBindingImpl();
    volume.setHostPath("/data");
    volume.setContainerPath("/srv");
    volume.setReadOnly(true);
    // An env var with a name and no value becomes "-e HOME".
    DockerEnvVarImpl inherited = new DockerEnvVarImpl();
    inherited.setName("HOME");
    settings.setPortBindings(List.of(udp, any));
    settings.setLinks(List.of(link));
    settings.setExtraHosts(List.of(extraHost("registry", "10.0.0.2")));
    settings.setVolumeBindings(List.of(volume));
    settings.setEnvVars(List.of(inherited));
    settings.setNetworkMode("host");
    // The options come in a fixed order: network, ports, links, extra hosts, volumes, env vars.
    // The volume gets ":ro" from setReadOnly(true).
    assertEquals("--net=\"host\" -p :8053:53/udp -p 127.0.0.1::80 --link db --add-host registry:10.0.0.2 -v /data:/srv:ro -e HOME",
                 DockerContainerSettings.settingsToCli(settings));
    // no network mode is the default network, as bridge (S3)
    settings.setNetworkMode(null);
    // With publishAllPorts set, "--publish-all" replaces the two -p options, and a null network
    // mode adds no --net option.
    settings.setPublishAllPorts(true);
    assertEquals("--publish-all --link db --add-host registry:10.0.0.2 -v /data:/srv:ro -e HOME", DockerContainerSettings.settingsToCli(settings));
    // Disabling the network adds --net="none" even though the network mode is null, and it comes
    // before --publish-all.
    settings.setNetworkDisabled(true);
    assertTrue(DockerContainerSettings.settingsToCli(settings).startsWith("--net=\"none\" --publish-all"));
  }

  /** A clone equals its original, extra hosts and all (slip 10). */
  @Test
  void cloneWithExtraHosts() {
    DockerContainerSettings settings = new DockerContainerSettings();
    settings.setExtraHosts(List.of(extraHost("registry", "10.0.0.2")));
    // The clone must equal the original and have the same hash code.
    DockerContainerSettings copy = settings.clone();
    assertEquals(settings, copy);
    assertEquals(settings.hashCode(), copy.hashCode());
    // Changing the copy's extra host must leave the original unchanged, so clone copies the hosts
    // themselves, not only the list.
    copy.getExtraHosts().get(0).setIP("10.0.0.3");
    assertNotEquals(settings, copy);
  }

  /** Old settings get the project's folder bound at /opt/project, first and once. */
  @Test
  void upgradeSettings() throws Exception {
    Project project = new ProjectImpl(Files.createTempDirectory("cs"));
    DockerContainerSettings settings = new DockerContainerSettings();
    DockerVolumeBindingImpl own = new DockerVolumeBindingImpl();
    own.setContainerPath("/data");
    settings.setVolumeBindings(List.of(own));
    // The upgrade runs on its own result, so the check shows that a second run adds no second
    // binding. The project binding comes first, and "null:/data" shows that the existing binding
    // is kept with no host path.
    DockerContainerSettings.upgradeSettings(project, DockerContainerSettings.upgradeSettings(project, settings));
    assertEquals(List.of(project.getBasePath() + ":/opt/project", "null:/data"),
                 settings.getVolumeBindings().stream().map(b -> b.getHostPath() + ":" + b.getContainerPath()).toList());
    // The upgraded settings are marked VERSION_1.
    assertEquals(DockerContainerSettings.VERSION_1, settings.getVersion());
  }

  @Test
  void builders() {
    DockerEnvVarImpl path = new DockerEnvVarImpl();
    path.setName("PATH");
    path.setValue("/opt/bin");
    // a name added again keeps its place with the new value; PATH extends the parent's
    String[] envs = EnvsBuilder.builder().addEnv("A", "1").addEnvs(List.of(path)).addEnvs(Map.of("A", "2"))
      .withPassParentEnvironment(true).build();
    assertEquals(List.of("A=2", "PATH=/opt/bin:$PATH"), Arrays.asList(envs));
    // A default port binding exposes port 0, so the exposed ports are 80 and 0. The first binding
    // maps to host port 18080.
    PortsBuilder ports = PortsBuilder.builder().addPortBinding(80, 18080).addPortBindings(List.of(new DockerPortBindingImpl()));
    assertEquals(List.of(80, 0), Arrays.asList(ports.buildExposedPorts()));
    assertEquals(18080, ports.buildPortBindings()[0].getHostPort());
    // The builder keeps duplicate extra hosts instead of merging them.
    String[] hosts = ExtraHostsBuilder.builder().addExtraHosts(List.of(extraHost("a", "1.1.1.1"), extraHost("a", "1.1.1.1"))).build();
    assertEquals(List.of("a:1.1.1.1", "a:1.1.1.1"), Arrays.asList(hosts));
  }

  /** The extra host's screen writes both values or, with one missing, neither. */
  @Test
  void extraHostScreen() {
    // The second answer is empty, so edit returns false and the old hostname stays.
    DockerExtraHost host = extraHost("old", "10.0.0.1");
    Answers.clear();
    Answers.add("new");
    Answers.add("");
    assertFalse(ShowSettingsUtil.edit(null, new DockerExtraHostConfigurable(host)));
    assertEquals("old", host.getHostname());
    // With both answers given, edit returns true and both values are written.
    Answers.add("new");
    Answers.add("10.0.0.9");
    assertTrue(ShowSettingsUtil.edit(null, new DockerExtraHostConfigurable(host)));
    assertEquals("new:10.0.0.9", host.getHostname() + ":" + host.getIP());
  }
}
