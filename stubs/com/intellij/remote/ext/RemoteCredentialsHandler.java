// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.remote.ext;

import org.jdom.Element;

/** Names credentials, shows them, and keeps them in the SDK table's XML. */
public interface RemoteCredentialsHandler {
  String getId();

  void save(Element rootElement);

  String getPresentableDetails(String interpreterPath);

  void load(Element rootElement);
}
