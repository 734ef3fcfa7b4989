package com.intellij.docker.ui.utils

import com.intellij.openapi.util.NlsSafe

/**
 * Marks a text that needs no translation (a name from the engine or the user).
 */
fun @receiver:NlsSafe String.asNlsSafe(): @NlsSafe String = this
