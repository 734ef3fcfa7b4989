// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.application

/** Whether the IDE was started with no settings of an earlier installation: the host imports none, so it is a new user. */
object ConfigImportHelper {
  @JvmStatic
  fun isNewUser(): Boolean = true
}
