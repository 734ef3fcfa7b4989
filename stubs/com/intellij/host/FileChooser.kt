// Stand-in of the host IDE (not the IDE itself): its file chooser, with the tabs the plug-in contributes. Answers, in
// order: the tab, a root by the name it shows (one not reachable yet is mounted first), a path inside that root.
package com.intellij.host

import com.intellij.openapi.fileChooser.universal.UniversalFileChooserContributor
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

object FileChooser {
  @JvmStatic
  fun show(answers: List<String>) = runBlocking {
    val contributors = UniversalFileChooserContributor.EP_NAME.extensionList
    println("tabs: " + (listOf("Local") + contributors.map { it.tabTitle }).joinToString(" | "))
    val tab = answers.getOrNull(0) ?: return@runBlocking
    val contributor = contributors.find { it.tabTitle == tab } ?: throw IllegalArgumentException("no tab '$tab'")
    val roots = contributor.getRoots().map { (contributor.getPresentation(it)?.name ?: it.toString()) to it }
    val virtualRoots = contributor.getVirtualRoots()
    println("tab $tab:")
    for ((name, root) in roots) println("  $name  $root  [${contributor.getMountStatus(root)}]")
    for (virtualRoot in virtualRoots) println("  ${virtualRoot.presentation.name}  ${virtualRoot.id}  [not mounted]")
    val name = answers.getOrNull(1) ?: return@runBlocking
    val root = roots.find { it.first == name }?.second?.also { contributor.mount(it) }
               ?: virtualRoots.find { it.presentation.name == name }?.let { contributor.mountVirtualRoot(it) }
               ?: throw IllegalArgumentException("no root '$name'")
    println("root $name: $root [${contributor.getMountStatus(root)}]")
    val chosen = root.resolve(answers.getOrNull(2)?.removePrefix("/") ?: "")
    if (Files.isDirectory(chosen)) chosen.listDirectoryEntries().map { it.fileName.toString() + if (Files.isDirectory(it)) "/" else "" }.sorted().forEach { println("  $it") }
    else if (Files.exists(chosen)) println("chosen: $chosen")
    else throw IllegalArgumentException("no file $chosen")
  }
}
