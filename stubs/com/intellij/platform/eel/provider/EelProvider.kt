// Stand-in of the host IDE's API (not the IDE itself): the extensions through which a plug-in gives environments
// (eelProvider, eelMachineProvider, multiRoutingFileSystemBackend in its descriptor), and the lookups over them.
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.platform.eel.path.EelPath
import java.nio.file.FileStore
import java.nio.file.FileSystem
import java.nio.file.Path

interface EelProvider {
  fun getEelDescriptor(path: Path): EelDescriptor?
  fun getMountProvider(eelDescriptor: EelDescriptor): EelMountProvider?
  fun getCustomRoots(eelDescriptor: EelDescriptor): Collection<String>?
  fun getInternalName(eelMachine: EelMachine): String?
  fun getEelMachineByInternalName(internalName: String): EelMachine?

  /** Called before a path of the environment is opened (a project there), so that it can be reached. */
  suspend fun tryInitialize(path: String)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EelProvider> = ExtensionPointName("com.intellij.eelProvider")
  }
}

interface EelMachineProvider {
  suspend fun getEelMachine(eelDescriptor: EelDescriptor): EelMachine?
  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine?
  suspend fun getEelMachineByInternalName(internalName: String): EelMachine?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<EelMachineProvider> = ExtensionPointName("com.intellij.eelMachineProvider")
  }
}

/** Tells which folder of the machine a path of an environment shows, if any. */
interface EelMountProvider {
  fun getMountRoot(path: EelPath): EelMountRoot?
}

interface EelMountRoot {
  val targetRoot: EelPath
  val sourceRoot: EelPath
  val readOnly: Boolean
}

/** Gives the file system for the paths it takes (see MultiRoutingFileSystemProvider). */
interface MultiRoutingFileSystemBackend {
  fun compute(localFS: FileSystem, sanitizedPath: String): FileSystem?
  fun getCustomRoots(): Collection<String>
  fun getCustomFileStores(localFS: FileSystem): Collection<FileStore>
}

/** The machine the IDE runs on. */
object LocalEelDescriptor : EelDescriptor {
  override val machine: EelMachine = object : EelMachine {
    override val osFamily: EelOsFamily = if (java.io.File.separatorChar == '\\') EelOsFamily.Windows else EelOsFamily.Posix
    override val name: String = "Local"
    override suspend fun toEelApi(descriptor: EelDescriptor): EelApi = throw UnsupportedOperationException("the local machine")
  }
}

/** The environment of the path: the first a provider names, else the local machine. */
fun Path.getEelDescriptor(): EelDescriptor = EelProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getEelDescriptor(this) } ?: LocalEelDescriptor

/** The path as its environment sees it. */
fun Path.asEelPath(): EelPath {
  val descriptor = getEelDescriptor()
  val inside = if (descriptor is EelPathBoundDescriptor) "/" + descriptor.rootPath.relativize(toAbsolutePath()).toString() else toAbsolutePath().toString()
  return EelPath.parse(inside.replace(java.io.File.separatorChar, '/'), descriptor)
}

/** The machine of the environment: a machine provider's, else the descriptor's own. */
suspend fun EelDescriptor.resolveEelMachine(): EelMachine =
  EelMachineProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getEelMachine(this) } ?: machine

/** Where the path of an environment shows a folder of the machine, as its provider tells. */
fun EelPath.getMountRoot(): EelMountRoot? =
  EelProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getMountProvider(descriptor) }?.getMountRoot(this)
