package com.intellij.docker.agent.util

/**
 * The path with `/` as its separator, as the engine takes a host path.
 */
fun toSystemIndependentName(path: String): String = path.replace('\\', '/')
