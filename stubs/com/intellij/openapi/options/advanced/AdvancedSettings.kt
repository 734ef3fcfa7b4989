// Stand-in of the host IDE's API (not the IDE itself).
package com.intellij.openapi.options.advanced

import com.intellij.host.PluginDescriptor

/** The IDE's advanced settings: the default the descriptor's `advancedSetting` gives, overridden by a system property of the id. */
object AdvancedSettings {
  @JvmStatic
  fun getBoolean(id: String): Boolean {
    System.getProperty(id)?.let { return it.toBoolean() }
    val setting = PluginDescriptor.getInstance().extensions.firstOrNull { it.epName == "com.intellij.advancedSetting" && it.attributes["id"] == id }
                  ?: throw IllegalArgumentException("no advanced setting $id")
    return setting.attributes["default"].toBoolean()
  }
}
