// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.projectRoots;

public interface JavaSdkType {
}
