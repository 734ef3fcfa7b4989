// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

inline fun <reified T : Any> Application.service(): T = getService(T::class.java)
