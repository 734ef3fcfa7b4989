/*
 * Formats a Docker progress detail as one terminal line made of an optional bar, the counts and an
 * estimated time left. toTerminalString returns early when neither value is positive or the total
 * is unknown. Otherwise it derives a 0–50 step value that both the bar and the time estimate use.
 * ttyWidth, hideCounts and units decide which parts appear and how the counts read, with byte
 * sizes in decimal units from humanSizeBytes.
 */
package com.intellij.docker.agent.progress

import java.time.Duration
import java.time.temporal.ChronoUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A Docker 'ProgressDetail' formatter
 */
class DockerProgressDetailsFormat {
  /**
   * Above 110 columns the bar is drawn, and above 50 the time left is added.
   */
  var ttyWidth: Int = 200
  var hideCounts: Boolean = false
  /**
   * Empty means counts are shown as byte sizes, otherwise as raw numbers followed by this text.
   */
  var units: String = ""

  fun toTtyString(progress: DockerResponseItem.ProgressDetail): String {
    return toTerminalString(progress)
  }

  fun toTtyString(cur: Long, total: Long): String {
    return toTtyString(DockerResponseItem.ProgressDetail.Impl(0L, total, cur))
  }

  fun toTtyString(cur: Int, total: Int) = toTtyString(cur.toLong(), total.toLong())

  private fun toTerminalString(progress: DockerResponseItem.ProgressDetail): String {
    when {
      // can't display progress, so don't bother
      progress.current <= 0 && progress.total <= 0 -> return ""
      // progress but unknown total?
      progress.total <= 0 -> return when (units) {
        // no units: show a human readable byte size
        "" -> String.format("%8s", humanSizeBytes(progress.current.toDouble()))
        else -> String.format("%d %s", progress.current, units)
      }
    }

    // Half of the rounded percent, capped at 50: 30 of 120 is 25%, which gives 12, and any
    // overshoot still gives 50.
    val percentage = min(50, (progress.current.toDouble() / progress.total.toDouble() * 100.0).roundToInt() / 2)
    val pbBox = getPbBox(percentage)
    val timeLeftBox = getTimeLeftBox(progress, percentage)
    val numbersBox = getNumberBox(progress)

    return pbBox + numbersBox + timeLeftBox
  }

  private fun getTimeLeftBox(progress: DockerResponseItem.ProgressDetail, percentage: Int): String {
    if (ttyWidth > 50 && percentage < 50 && progress.current > 0 && progress.start > 0) {
      val now = System.currentTimeMillis() - progress.start
      // Linear estimate from elapsed milliseconds: 25 of 100 done after 20000 ms leaves
      // 75*20000/25 = 60000 ms, printed as 0:01:00.
      val left = Duration.of((progress.total - progress.current) * now / progress.current, ChronoUnit.MILLIS)
      return " " + toDockerString(left)
    }
    return ""
  }

  private fun getPbBox(percentage: Int): String {
    if (ttyWidth <= 110) return ""
    val numSpaces = max(0, 50 - percentage)

    // A percentage of 12 yields 12 '=' characters, then '>', then 38 spaces.
    return String.format("[%s>%s]", "=".repeat(percentage), " ".repeat(numSpaces))
  }

  private fun getNumberBox(progress: DockerResponseItem.ProgressDetail): String {
    if (hideCounts) return ""

    if (units == "") {
      val currentString = humanSizeBytes(progress.current.toDouble())
      val totalString = humanSizeBytes(progress.total.toDouble())
      // Once current passes total, only the current size is printed.
      return if (progress.current > progress.total)
        String.format("%8s", currentString)
      else
        String.format("%8s/%s", currentString, totalString)
    }
    else
      return String.format("%d/%d %s", progress.current, progress.total, units)
  }

  companion object {
    private val BYTE_DECIMAL_NAMES = arrayOf("B", "kB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")

    @JvmStatic
    fun humanSizeBytes(value: Double): String {
      val (size, unit) = getSizeAndUnit(value, 1000.0, BYTE_DECIMAL_NAMES)
      return String.format("%.4g%s", size, unit)
    }

    private fun getSizeAndUnit(value: Double, base: Double, units: Array<String>): Pair<Double, String> {
      var divisor = value
      var idx = 0
      // Stops at the last name, so huge values stay in YB. Exactly 1000 is not divided and prints
      // as 1000B, while 1500000 prints as 1.500MB.
      while (divisor > base && idx < units.size - 1) {
        divisor /= base
        idx += 1
      }
      return Pair(divisor, units[idx])
    }

    // formats the duration as h:mm:ss
    private fun toDockerString(duration: Duration): String {
      val seconds = duration.seconds

      // 3725 seconds gives 1:02:05, and hours are not wrapped into days.
      return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600 ) /60, seconds % 60)
    }
  }
}
