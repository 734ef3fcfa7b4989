/*
 * Application service that exposes the Compose meta-model to YAML tooling, passing in the shared
 * root model and its constant modification tracker. getInstance fetches it from the service
 * manager.
 */
package com.intellij.docker.composeFile.model.v2;

import com.intellij.openapi.components.ServiceManager;

import org.jetbrains.yaml.meta.impl.YamlMetaTypeProvider;

@com.intellij.openapi.components.Service
public final class ComposeMetaTypeProvider extends YamlMetaTypeProvider {

  public ComposeMetaTypeProvider() {
    super(ComposeFileModel.COMPOSE_META, ComposeFileModel.TRACKER);
  }

  public static ComposeMetaTypeProvider getInstance() {
    return ServiceManager.getService(ComposeMetaTypeProvider.class);
  }
}
