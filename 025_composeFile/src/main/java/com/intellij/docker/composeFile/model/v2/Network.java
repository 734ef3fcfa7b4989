package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * A network the services join.
 */
class Network extends YamlMetaClass {
  Network() {
    super("network");
  }
}
