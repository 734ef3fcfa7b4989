package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * A named volume the services mount.
 */
class Volume extends YamlMetaClass {
  Volume() {
    super("volume");
  }
}
