// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.util

/** Takes the value away from the holder; the value that was there. */
fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }
