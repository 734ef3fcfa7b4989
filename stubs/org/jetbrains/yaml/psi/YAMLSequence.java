// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.psi;

import java.util.List;

public interface YAMLSequence extends YAMLValue {
  List<YAMLSequenceItem> getItems();
}
