package com.intellij.docker.agent.progress

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Takes [DockerResponseItem]s (e.g. one at a time) as we receive them from the Docker daemon and displays them on a 'tty terminal' (that is, a stream of text with escape character sequences for various animations like progress bars)
 *
 * See [DockerResponseItem], [TtySink]
 */
class DockerResponseItemTtyHandler(private val ttySink: TtySink) {
  private val currentStreams: MutableMap<String, Int> = LinkedHashMap()
  private val progressFormat = DockerProgressDetailsFormat()

  fun handleItem(item: DockerResponseItem) {
    val iid = item.id
    var jump = 0
    // Items without an id, or with neither progress nor a progress message, reset the tracked
    // lines, so the next id'd item starts a new block.
    if (iid == null || item.progress == null && item.progressMessage == null) {
      currentStreams.clear()
    } else {
      val itemIdx = currentStreams.getOrPut(iid) {
        // this item is new, so append a newline to the output (then -- that repositions us beyond all known items placed on separate lines)
        ttySink.invoke("\r\n")
        // Each id gets its insertion index as its line.
        currentStreams.size
      }
      // With a, b and c tracked (indexes 0, 1, 2), updating a moves up 3 lines and a newly added
      // item moves up 1.
      jump = currentStreams.size - itemIdx
      ttySink.ttyCursorUp(jump)
    }

    displayItem(item)

    if (iid != null) {
      // Moves back down by the same count, so the cursor returns to where it was before the
      // update. Jump stays 0 after a reset.
      ttySink.ttyCursorDown(jump)
    }
  }

  private fun displayItem(item: DockerResponseItem) {
    // A 401 prints only this message and skips the rest of the item.
    if (item.error != null && 401 == item.error?.code) {
      ttySink.invoke("authentication is required")
      // TODO: throw exception here in lieu of CLI logic to signal to caller that registry authentication is required
      return
    }

    // clearing a line means put the current cursor at the end of what was written with a buffer of spaces (by convention)
    var endLine = ""
    val stream = item.stream ?: ""
    // A progress line is cleared and ends in '\r' so the next update overwrites it in place.
    if (stream.isEmpty() && item.progress != null) {
      ttySink.ttyClearLine()
      endLine = "\r"
    }

    if (item.time != 0L) {
      val time = synchronized(TIME_FORMAT) { TIME_FORMAT.format(Date(item.time)) }
      ttySink.invoke("$time ")
    }

    item.id?.let {
      ttySink.invoke("$it: ")
    }
    item.from?.let {
      ttySink.invoke("(from $it) ")
    }
    val progress: String? = item.progress?.let { progressFormat.toTtyString(it) } ?: item.progressMessage

    if (progress != null) {
      ttySink.invoke(item.status + ' ' + progress + endLine)
    } else if (item.stream != null) {
      var fixedStream = item.stream!!
      // make sure every '\n' is preceded by '\r'
      fixedStream = fixedStream.replace("(?<=[^\r])\n".toRegex(), "\r\n")
      // The lookbehind cannot match a '\n' at the very start, so that one gets its '\r' here.
      if (fixedStream.startsWith('\n')) {
        fixedStream = "\r" + fixedStream
      }
      ttySink.invoke(fixedStream + endLine)
    } else if (item.error != null) {
      val errorStatus = item.error!!
      val defaultErrorStatusStr = "Error response from daemon:"
      val errorStatusStr = item.status.let{ if (it == null || it.isNullOrBlank()) defaultErrorStatusStr else it }
      val defaultErrorMessage = "Error code ${errorStatus.code}"
      val errorMessage = errorStatus.message.let{ if (it == null || it.isNullOrBlank()) defaultErrorMessage else it }
      val errorLine = "$errorStatusStr $errorMessage\r\n"
      ttySink.invoke(errorLine)
    } else {
      endLine = "\r"
      ttySink.invoke((item.status ?: "") + endLine +  '\n')
    }
  }

  companion object {
    val TIME_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
  }
}
