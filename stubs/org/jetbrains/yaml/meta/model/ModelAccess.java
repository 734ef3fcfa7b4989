// Stand-in of the host IDE's API (not the IDE itself).
package org.jetbrains.yaml.meta.model;

import org.jetbrains.yaml.psi.YAMLDocument;

/** The field of a document's top value. */
public interface ModelAccess {
  Field getRoot(YAMLDocument document);
}
