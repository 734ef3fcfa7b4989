/*
 * Holds a Docker Compose interpreter's settings in mutable fields and round-trips them through a
 * JDOM element. save writes the scalar values as attributes, skipping nulls through the plain
 * Docker holder's helper, then adds one compose-file child per path and one env child per
 * variable. load reads the same names back and rebuilds both collections from scratch. Callers
 * fill the holder with setters or with load before calling save, which writes whatever the fields
 * hold at that moment.
 */
package com.intellij.docker.remote;

import com.intellij.execution.configuration.EnvironmentVariablesData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A Docker Compose interpreter's credentials: the Docker server (by name), the compose files (the
 * first is the base one), the service the interpreter runs in, its environment and where the
 * project stands inside the service's containers.
 */
public class DockerComposeCredentialsHolder {
  private static final String ACCOUNT_NAME = "account-name";
  private static final String COMPOSE_FILE = "compose-file";
  private static final String PATH = "path";
  private static final String COMPOSE_SERVICE_NAME = "compose-service-name";
  private static final String REMOTE_PROJECT_PATH = "remote-project-path";
  private static final String ENV = "env";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String PASS_PARENT_ENVS = "pass-parent-envs";

  private String myAccountName;
  /**
   * Starts empty rather than null so a fresh holder can be saved; the setter keeps the caller's
   * list object itself, so later changes to that list show here.
   */
  private List<String> myComposeFilePaths = new ArrayList<>();
  private String myComposeServiceName;
  private String myRemoteProjectPath;
  private EnvironmentVariablesData myEnvs = EnvironmentVariablesData.DEFAULT;

  public String getAccountName() {
    return myAccountName;
  }

  public void setAccountName(String accountName) {
    myAccountName = accountName;
  }

  public @NotNull List<String> getComposeFilePaths() {
    return myComposeFilePaths;
  }

  public void setComposeFilePaths(@NotNull List<String> composeFilePaths) {
    myComposeFilePaths = composeFilePaths;
  }

  public String getComposeServiceName() {
    return myComposeServiceName;
  }

  public void setComposeServiceName(String composeServiceName) {
    myComposeServiceName = composeServiceName;
  }

  public void setRemoteProjectPath(String remoteProjectPath) {
    myRemoteProjectPath = remoteProjectPath;
  }

  public @NotNull EnvironmentVariablesData getEnvs() {
    return myEnvs;
  }

  public void setEnvs(@NotNull EnvironmentVariablesData envs) {
    myEnvs = envs;
  }

  /** Writes the values that are set: attributes, a child per compose file and per variable. */
  public void save(@NotNull Element element) {
    DockerCredentialsHolder.setAttribute(element, ACCOUNT_NAME, myAccountName);
    DockerCredentialsHolder.setAttribute(element, COMPOSE_SERVICE_NAME, myComposeServiceName);
    DockerCredentialsHolder.setAttribute(element, REMOTE_PROJECT_PATH, myRemoteProjectPath);
    // Written on every save, as "true" or "false", unlike the three attributes above, which are
    // skipped when null.
    element.setAttribute(PASS_PARENT_ENVS, String.valueOf(myEnvs.isPassParentEnvs()));
    for (String path : myComposeFilePaths) {
      element.addContent(new Element(COMPOSE_FILE).setAttribute(PATH, path));
    }
    for (Map.Entry<String, String> env : myEnvs.getEnvs().entrySet()) {
      // Variables are written in the map's iteration order, and load gathers them into a
      // LinkedHashMap, so a save and load keeps that order.
      element.addContent(new Element(ENV).setAttribute(NAME, env.getKey()).setAttribute(VALUE, env.getValue()));
    }
  }

  /** Reads what {@link #save} wrote; a value the element lacks is null, or empty for the lists. */
  public void load(@NotNull Element element) {
    myAccountName = element.getAttributeValue(ACCOUNT_NAME);
    myComposeServiceName = element.getAttributeValue(COMPOSE_SERVICE_NAME);
    myRemoteProjectPath = element.getAttributeValue(REMOTE_PROJECT_PATH);
    // A new list replaces the old one, so loading twice never appends to earlier paths.
    myComposeFilePaths = new ArrayList<>();
    for (Object child : element.getChildren(COMPOSE_FILE)) {
      // A compose-file child without a path attribute adds null to the list.
      myComposeFilePaths.add(((Element)child).getAttributeValue(PATH));
    }
    Map<String, String> envs = new LinkedHashMap<>();
    for (Object child : element.getChildren(ENV)) {
      // A repeated name keeps its first position but takes the last value, as LinkedHashMap.put
      // does.
      envs.put(((Element)child).getAttributeValue(NAME), ((Element)child).getAttributeValue(VALUE));
    }
    // Only the exact string "false" turns parent variables off; "true", "False" or a missing
    // attribute all give true.
    myEnvs = EnvironmentVariablesData.create(envs, !"false".equals(element.getAttributeValue(PASS_PARENT_ENVS)));
  }
}
