/*
 * Collects environment variables as name/value pairs in insertion order, then renders them either
 * as env var objects or as "NAME=value" strings. The optional parent-environment flag changes only
 * how a PATH entry is emitted. Callers chain the add and flag methods in any order, since both
 * build methods read the final map and flag.
 */
package com.intellij.docker.remote.run.common;

import com.intellij.docker.agent.DockerUtil;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnvsBuilder {
  private static final String PATH_ENV = "PATH";

  @NotNull
  private final Map<String, String> myEnvsMap;
  private boolean myPassParentEnvironment;


  private EnvsBuilder() {
    // A LinkedHashMap keeps the first-insertion order of names; adding an existing name again
    // replaces its value but keeps its original position.
    myEnvsMap = new LinkedHashMap<>();
  }

  @NotNull
  public static EnvsBuilder builder() {
    return new EnvsBuilder();
  }

  @NotNull
  public EnvsBuilder addEnvs(@NotNull List<DockerEnvVarImpl> vars) {
    for (DockerEnvVarImpl env : vars) {
      myEnvsMap.put(env.getName(), env.getValue());
    }
    return this;
  }

  @NotNull
  public EnvsBuilder addEnvs(@NotNull Map<String, String> env) {
    myEnvsMap.putAll(env);
    return this;
  }

  @NotNull
  public EnvsBuilder addEnv(@NotNull String key, @NotNull String value) {
    myEnvsMap.put(key, value);
    return this;
  }

  /**
   * Skips entries with a null name; a null value is still stored on the created var.
   */
  private static void addEnv(@NotNull List<DockerEnvVar> envVars, @Nullable String name, @Nullable String value) {
    if (name != null) {
      DockerEnvVarImpl envVar = new DockerEnvVarImpl();
      envVar.setName(name);
      envVar.setValue(value);
      envVars.add(envVar);
    }
  }

  @NotNull
  public EnvsBuilder withPassParentEnvironment(boolean passParentEnvironment) {
    myPassParentEnvironment = passParentEnvironment;
    return this;
  }

  public String @NotNull [] build() {
    // Each var from buildEnvs is joined as name + "=" + value, so the PATH suffix below appears in
    // these strings too.
    return DockerUtil.mapArray(buildEnvs(), String.class, source -> source.getName() + "=" + source.getValue());
  }

  public DockerEnvVar[] buildEnvs() {
    List<DockerEnvVar> result = new ArrayList<>();
    for (Map.Entry<String, String> entry : myEnvsMap.entrySet()) {
      // The PATH match ignores case. With the flag set, a PATH of "/opt/bin" becomes
      // "/opt/bin:$PATH", and a PATH with a null value is dropped entirely; without the flag every
      // entry passes through unchanged.
      if (myPassParentEnvironment && PATH_ENV.equalsIgnoreCase(entry.getKey())) {
        if (entry.getValue() != null) {
          addEnv(result, entry.getKey(), entry.getValue() + ":$" + PATH_ENV);
        }
      }
      else {
        addEnv(result, entry.getKey(), entry.getValue());
      }
    }
    return result.toArray(new DockerEnvVar[] {});
  }
}
