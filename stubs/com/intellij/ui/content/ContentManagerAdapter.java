// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.ui.content;

public class ContentManagerAdapter implements ContentManagerListener {
}
