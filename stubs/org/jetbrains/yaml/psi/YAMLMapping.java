// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

import java.util.Collection;

public interface YAMLMapping extends YAMLValue {
  Collection<YAMLKeyValue> getKeyValues();

  /** The pair of that key, or null. */
  YAMLKeyValue getKeyValueByKey(String keyText);
}
