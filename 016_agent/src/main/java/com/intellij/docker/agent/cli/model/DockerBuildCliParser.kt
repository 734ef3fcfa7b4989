/*
 * Maps `docker build` command-line options onto a docker-java BuildImageCmd. Each override pairs
 * one Option with a handler that stores the parsed value on the command, usually through a method
 * reference to a BuildImageCmd setter. Options that docker-java cannot express get handlers whose
 * setter throws UnsupportedOperationException instead. The public parse method runs the inherited
 * doParse over the whole options array and turns parser errors into ApiTaskException.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.BuildImageCmd
import com.intellij.docker.agent.ApiTaskException
import org.apache.commons.cli.Option
import org.apache.commons.cli.ParseException

class DockerBuildCliParser : DockerBuildCliParserBase<BuildImageCmd>() {
  // BuildImageCmd has no bulk setter for build args, so each pair is applied separately
  override fun buildArgs(option: Option): LabelListHandler<BuildImageCmd> = object : LabelListHandler<BuildImageCmd>(option) {
    // Returns the build args already on the command, which may be null when none were set.
    override fun getLabels(cmd: BuildImageCmd): Map<String, String>? = cmd.buildArgs

    override fun setLabels(cmd: BuildImageCmd, labels: Map<String, String>) {
      // Each entry becomes its own withBuildArg call, so ["A"="1", "B"="2"] yields two calls
      // applied in the map's iteration order.
      labels.forEach { (key, value) -> cmd.withBuildArg(key, value) }
    }
  }

  override fun secrets(option: Option): ListHandler<BuildImageCmd> {
    // The lambda throws only when the handler tries to apply a value, so merely declaring the
    // option is harmless. The exception is not one of the two types parse converts, so it reaches
    // the caller as UnsupportedOperationException rather than ApiTaskException. The other rejected
    // options below (progress, ssh, allow, output, build-context, squash, security-opt and
    // isolation) follow the same pattern.
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'secret' argument does not supported in docker-java")
    }
  }

  override fun progress(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'progress' argument does not supported in docker-java")
    }
  }

  override fun ssh(option: Option): ListHandler<BuildImageCmd> {
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'ssh' argument does not supported in docker-java")
    }
  }

  /**
   * toSet collapses repeated entries while keeping first-seen order, so [a, b, a] becomes {a, b}.
   * A null list is passed to withCacheFrom as null.
   */
  override fun cacheFrom(option: Option) =
    CommaSeparatedListHandler(option) { cmd, strings -> cmd.withCacheFrom(strings?.toSet()) }


  override fun cpuShares(option: Option): EachValueHandler<BuildImageCmd> = EachValueHandler(option, BuildImageCmd::withCpushares)

  override fun cpusetCpus(option: Option): SingleValueHandler<BuildImageCmd> = EachValueHandler(option, BuildImageCmd::withCpusetcpus)

  /**
   * Boolean options go through BooleanOptionHandlerImpl, which hands the flag value to the given
   * setter.
   */
  override fun forceRm(option: Option): BooleanOptionHandler<BuildImageCmd> = BooleanOptionHandlerImpl(option, BuildImageCmd::withForcerm)

  /**
   * Unlike build args, labels are read with getLabels and written back in one withLabels call.
   */
  override fun label(option: Option): LabelListHandler<BuildImageCmd> = LabelListHandlerImpl(option, BuildImageCmd::getLabels, BuildImageCmd::withLabels)

  /**
   * The memory, memory-swap and shm-size options share MemoryOptionHandler, so their values are
   * converted there before reaching withMemory, withMemswap or withShmsize.
   */
  override fun memory(option: Option): MemoryOptionHandler<BuildImageCmd> = MemoryOptionHandler(option, BuildImageCmd::withMemory)

  override fun memorySwap(option: Option): MemoryOptionHandler<BuildImageCmd> = MemoryOptionHandler(option, BuildImageCmd::withMemswap)

  override fun shmSize(option: Option): MemoryOptionHandler<BuildImageCmd> = MemoryOptionHandler(option, BuildImageCmd::withShmsize)

  override fun network(option: Option): SingleValueHandler<BuildImageCmd> = EachValueHandler(option, BuildImageCmd::withNetworkMode)

  override fun noCache(option: Option): BooleanOptionHandler<BuildImageCmd> = BooleanOptionHandlerImpl(option, BuildImageCmd::withNoCache)

  override fun pull(option: Option): BooleanOptionHandler<BuildImageCmd> = BooleanOptionHandlerImpl(option, BuildImageCmd::withPull)

  override fun quiet(option: Option): BooleanOptionHandler<BuildImageCmd> = BooleanOptionHandlerImpl(option, BuildImageCmd::withQuiet)

  override fun rm(option: Option): BooleanOptionHandler<BuildImageCmd> = BooleanOptionHandlerImpl(option, BuildImageCmd::withRemove)

  override fun target(option: Option): SingleValueHandler<BuildImageCmd> = EachValueHandler(option, BuildImageCmd::withTarget)

  override fun platform(option: Option): SingleValueHandler<BuildImageCmd> = EachValueHandler(option, BuildImageCmd::withPlatform)

  override fun allow(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'allow' argument does not supported in docker-java")
    }
  }

  override fun output(option: Option): ListHandler<BuildImageCmd> {
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'output' argument does not supported in docker-java")
    }
  }

  override fun buildContext(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'build-context' argument does not supported in docker-java")
    }
  }

  override fun squash(option: Option): BooleanOptionHandler<BuildImageCmd> {
    return BooleanOptionHandlerImpl(option) { _, _ ->
      throw UnsupportedOperationException("'squash' argument does not supported in docker-java")
    }
  }

  override fun securityOpt(option: Option): ListHandler<BuildImageCmd> {
    return StringListHandler(option) { _, _ ->
      throw UnsupportedOperationException("'security-opt' argument does not supported in docker-java")
    }
  }

  override fun isolation(option: Option): SingleValueHandler<BuildImageCmd> {
    return EachValueHandler(option) { _, _ ->
      throw UnsupportedOperationException("'isolation' argument does not supported in docker-java")
    }
  }

  @Throws(ApiTaskException::class)
  fun parse(cmd: BuildImageCmd?, optionsLine: Array<String>?) {
    try {
      // The receiver and options array are passed through unchanged, and the third argument is
      // fixed to false for every call.
      super.doParse(cmd, optionsLine, false)
    }
    catch (e: ParseException) {
      // Only ParseException and IllegalOptionException are wrapped here, with the original kept as
      // the cause. Any other exception propagates unchanged.
      throw ApiTaskException(e)
    }
    catch (e: IllegalOptionException) {
      throw ApiTaskException(e)
    }
  }
}
