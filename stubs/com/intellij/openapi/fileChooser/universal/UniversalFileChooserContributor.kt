// Stand-in of the host IDE's API (not the IDE itself): a tab of the IDE's file chooser that a plug-in contributes
// (universalFileChooserContributor in its descriptor): its roots, those it can mount on demand, their names.
package com.intellij.openapi.fileChooser.universal

import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.FileSystems
import java.nio.file.Path
import javax.swing.Icon

interface UniversalFileChooserContributor {
  val tabTitle: String

  /** The roots of the system's file systems that the tab shows. */
  fun getRoots(): List<Path>

  fun ownsPath(path: Path): Boolean

  suspend fun getMountStatus(path: Path): MountStatus

  /** Makes the root's files reachable. */
  suspend fun mount(path: Path)

  /** Roots that are not reachable yet; the id names one for [mountVirtualRoot]. */
  fun getVirtualRoots(): List<VirtualRoot>

  suspend fun mountVirtualRoot(virtualRoot: VirtualRoot): Path?

  suspend fun getPresentation(path: Path): Presentation?

  enum class MountStatus { Mounted, Unmounted }

  class VirtualRoot(val id: String, val presentation: Presentation)

  class Presentation(val name: String, val icon: Icon?)

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<UniversalFileChooserContributor> = ExtensionPointName("com.intellij.universalFileChooserContributor")
  }
}

/** The roots of the system's file systems (the environments' roots among them) that the filter takes. */
fun getFilteredSystemRoots(filter: (Path) -> Boolean): List<Path> = FileSystems.getDefault().rootDirectories.filter(filter)
