package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.yaml.meta.model.YamlMetaClass;

/**
 * An entry of the testing root, known in unit test mode only.
 */
class OnlyForTesting extends YamlMetaClass {
  OnlyForTesting() {
    super("x-testing-item");
  }
}
