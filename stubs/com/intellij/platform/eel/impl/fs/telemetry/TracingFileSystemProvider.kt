// Stand-in of the host IDE's API (not the IDE itself): a provider that would record its calls; here it only hands them on.
package com.intellij.platform.eel.impl.fs.telemetry

import com.intellij.platform.core.nio.fs.DelegatingFileSystemProvider
import java.nio.file.spi.FileSystemProvider

class TracingFileSystemProvider(delegate: FileSystemProvider) : DelegatingFileSystemProvider(delegate)
