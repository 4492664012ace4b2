package org.renrotro.doot.widget.data

import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Packs floating (non-timed) tasks into the empty gaps between scheduled events.
 *
 * Each floating task is assumed to take 1 hour.
 * Tasks are packed sequentially in the input order,
 * advancing the cursor to skip over any scheduled event they'd overlap.
 * Contiguous runs of floating slots (no scheduled event between them) are
 * returned as a single [TaskFragment].
 */
object SlotPacker {

  fun pack(
    floatingTasks: List<WidgetItem>,
    scheduledEvents: List<WidgetItem>,
    now: Instant,
  ): List<TaskFragment> {
    if (floatingTasks.isEmpty()) return emptyList()

    // Pre-parse scheduled event intervals, skipping any without valid start/end
    val eventIntervals: List<Pair<Instant, Instant>> = scheduledEvents.mapNotNull { e ->
      val s = e.start?.let { runCatching { Instant.parse(it) }.getOrNull() }
      val en = e.end?.let { runCatching { Instant.parse(it) }.getOrNull() }
      if (s != null && en != null) s to en else null
    }

    // Assign each floating task a slot
    val slots = mutableListOf<FloatingSlot>()
    var cursor = now
    for (task in floatingTasks) {
      // Bump the cursor past any scheduled event this slot would overlap
      var slotStart = cursor
      var slotEnd = slotStart.plus(1, ChronoUnit.HOURS)
      var bumped = true
      // Rescan from the first event after every bump, since moving past one event can land the
      // slot inside another; events need not be sorted.
      while (bumped) {
        bumped = false
        for ((evStart, evEnd) in eventIntervals) {
          // Half-open overlap test: a slot ending exactly when an event starts, or starting
          // exactly at its end, does not count as overlapping.
          if (slotStart < evEnd && slotEnd > evStart) {
            // Slot overlaps this event — push slotStart to after the event
            slotStart = evEnd
            slotEnd = slotStart.plus(1, ChronoUnit.HOURS)
            bumped = true
            break
          }
        }
      }
      slots += FloatingSlot(task, slotStart, slotEnd)
      // The next task starts where this one ends, so tasks never overlap and keep input order.
      cursor = slotEnd
    }

    // Group contiguous runs of slots into fragments.
    // A new fragment starts whenever two consecutive slots have a scheduled
    // event starting between slot[i-1].slotEnd and slot[i].slotStart.
    val fragments = mutableListOf<TaskFragment>()
    // Safe because an empty task list returned early, so at least one slot exists.
    var current = mutableListOf(slots[0])
    for (i in 1 until slots.size) {
      val prevEnd = slots[i - 1].slotEnd
      val nextStart = slots[i].slotStart
      // Check whether any scheduled event starts in the gap [prevEnd, nextStart)
      val eventBetween = prevEnd < nextStart && eventIntervals.any { (evStart, _) ->
        evStart >= prevEnd && evStart < nextStart
      }
      if (eventBetween) {
        fragments += current.toFragment()
        current = mutableListOf()
      }
      current += slots[i]
    }
    fragments += current.toFragment()

    return fragments
  }

  private fun MutableList<FloatingSlot>.toFragment() = TaskFragment(
    slots = this,
    startTime = this.first().slotStart,
    endTime = this.last().slotEnd,
  )
}
