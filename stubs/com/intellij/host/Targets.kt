// Stand-in of the host IDE (not the IDE itself): its run targets. The new-target wizard shows the steps a target type
// gives, in order, each awaited until complete; the run targets the wizard made are kept for the session; a run on a
// target does the IDE's part: a request (uploads, downloads, ports), the environment prepared for it, a process.
package com.intellij.host

import com.intellij.execution.target.LanguageRuntimeType
import com.intellij.execution.target.TargetEnvironmentConfiguration
import com.intellij.execution.target.TargetEnvironmentType
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.value.TargetValue
import com.intellij.ide.wizard.AbstractWizardStepEx
import com.intellij.ide.wizard.AbstractWizardStepEx.CommitType
import com.intellij.ide.wizard.CommitStepException
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import java.awt.Component
import java.awt.Container
import java.io.File
import java.util.concurrent.TimeUnit
import javax.swing.JLabel

object Targets {
  /**
   * Run targets live only in this list for the session, whereas the IDE stores its run targets in
   * settings that outlast a restart.
   */
  val saved = mutableListOf<TargetEnvironmentConfiguration>()

  fun command(project: Project, words: List<String>) {
    require(words.size >= 3) { "usage: target new TYPE [--language L] [--answer TEXT ...] | target run NAME [options] -- CMD" }
    if (words[1] == "new") newTarget(project, words[2], words.drop(3)) else if (words[1] == "run") run(project, words[2], words.drop(3))
    else throw IllegalArgumentException("unknown: target ${words[1]}")
  }

  private fun newTarget(project: Project, typeId: String, options: List<String>) {
    if (LanguageRuntimeType.EXTENSION_NAME.extensionList.none { it is StandInLanguageRuntime }) {
      LanguageRuntimeType.EXTENSION_NAME.extensionList.add(StandInLanguageRuntime())
    }
    @Suppress("UNCHECKED_CAST")
    val type = TargetEnvironmentType.findById(typeId) as TargetEnvironmentType<TargetEnvironmentConfiguration>?
               ?: throw IllegalArgumentException("no target type '$typeId'")
    val language = options.zipWithNext().firstOrNull { it.first == "--language" }?.second?.let { name ->
      LanguageRuntimeType.EXTENSION_NAME.extensionList.firstOrNull { it.id == name || it.displayName == name }
      ?: throw IllegalArgumentException("no language '$name'")
    }
    Answers.clear()
    options.zipWithNext().filter { it.first == "--answer" }.forEach { Answers.add(it.second) }
    val config = type.createDefaultConfig()
    val steps = type.createStepsForNewWizard(project, config, language)!!
    val shown = mutableListOf<AbstractWizardStepEx>()
    try {
      var step: AbstractWizardStepEx = steps.first()
      while (true) {
        // the wizard's terminals take no typed answers: those are for the pages after
        val answers = generateSequence { Answers.next() }.toList()
        val component = step.component
        shown.add(step)
        answers.forEach { Answers.add(it) }
        println("[New Target: ${type.displayName}] ${step.stepId.toString().substringAfterLast('.')}")
        ApplicationManager.getApplication().invokeAndWait { step._init() }
        StandInLanguageRuntime.PENDING.forEach { runCatching { it.get(5, TimeUnit.MINUTES) } }
        repeat(3) { Thread.sleep(100); ApplicationManager.getApplication().invokeAndWait { } }
        ShowSettingsUtil.fill(component, false)
        ShowSettingsUtil.print(component)
        val started = System.currentTimeMillis()
        while (!step.isComplete && spinning(component) && System.currentTimeMillis() - started < 120_000) Thread.sleep(100)
        if (!step.isComplete && spinning(component)) {
          println("[New Target: ${type.displayName}] still busy after 2 minutes: cancelled")
          return
        }
        val next = step.nextStepId
        try {
          step.commit(if (next == null) CommitType.Finish else CommitType.Next)
        }
        catch (e: CommitStepException) {
          println("[New Target: ${type.displayName}] error: ${e.message}")
          return
        }
        step = steps.firstOrNull { it.stepId == next } ?: break
      }
    }
    finally {
      shown.forEach { it.dispose() }
    }
    if (config.displayName.isBlank()) config.displayName = type.displayName
    while (saved.any { it.displayName == config.displayName }) config.displayName += "+"
    saved.add(config)
    println("target '${config.displayName}' kept: ${type.createSerializer(config).state}")
    config.runtimes.forEach { println("  language runtime: $it") }
  }

  private fun spinning(component: Component): Boolean =
    component.isVisible && (component is JLabel && component.icon is AnimatedIcon ||
                            component is Container && component.components.any { spinning(it) })

  private fun run(project: Project, name: String, args: List<String>) {
    val config = saved.firstOrNull { it.displayName == name } ?: throw IllegalArgumentException("no target '$name'")
    @Suppress("UNCHECKED_CAST")
    val type = TargetEnvironmentType.findById(config.typeId) as TargetEnvironmentType<TargetEnvironmentConfiguration>
    val factory = type.createEnvironmentFactory(project, config)
    val request = factory.createRequest()
    val dash = args.indexOf("--").takeIf { it >= 0 } ?: throw IllegalArgumentException("usage: target run NAME [options] -- CMD")
    val options = args.subList(0, dash).zipWithNext().filterIndexed { i, _ -> i % 2 == 0 }
    val uploads = options.filter { it.first == "-v" }.map { it.second to request.createUploadRoot(it.second.substringAfter(':'), false).createUpload(it.second.substringBefore(':')) }
    val downloads = options.filter { it.first == "-d" }.map { it.second to request.createDownloadRoot(it.second.substringBefore(':')).createDownload(it.second.substringAfter(':')) }
    val ports = options.filter { it.first == "-p" }.map { it.second to request.bindTargetPort(it.second.toInt()) }
    val localPorts = options.filter { it.first == "-l" }.map { it.second to request.bindLocalPort(it.second.toInt()) }
    val env = options.filter { it.first == "-e" }.associate { it.second.substringBefore('=') to it.second.substringAfter('=') }
    // Progress text is printed, while the fraction and indeterminate state are dropped, where the
    // IDE shows them in a progress bar.
    val indicator = object : ProgressIndicator {
      override fun setText(text: String?) = println("[progress] $text")
      override fun setIndeterminate(indeterminate: Boolean) {}
      override fun setFraction(fraction: Double) {}
    }
    val environment = factory.prepareRemoteEnvironment(request, indicator)
    uploads.forEach { println("upload ${it.first} -> ${it.second.targetValue.blockingGet(0)}") }
    downloads.forEach { println("download ${it.first} -> ${it.second.localValue.blockingGet(0)}") }
    localPorts.forEach { println("local port ${it.first} -> ${it.second.targetValue.blockingGet(0)}") }
    val commandLine = TargetedCommandLine(args.drop(dash + 1).map { TargetValue.fixed(it) }, null, null, env)
    val process = environment.createProcess(commandLine, indicator)
    ports.forEach { println("port ${it.first} -> ${runCatching { it.second.localValue.blockingGet(0) }.getOrNull()}") }
    val stderr = Thread { process.errorStream.bufferedReader().lines().forEach { println("[stderr] $it") } }.also { it.start() }
    process.inputStream.bufferedReader().lines().forEach { println("[stdout] $it") }
    stderr.join()
    println("exit code: ${process.waitFor()}")
    downloads.forEach { (what, value) ->
      val file = File(value.localValue.blockingGet(0)!!)
      println("downloaded ${what}: " + if (file.isFile) file.readText().trim() else "(none)")
    }
  }
}
