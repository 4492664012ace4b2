package org.renrotro.doot.widget.data

import java.time.Instant

/**
 * A floating (non-timed) task assigned to a 1-hour slot.
 * Floating tasks are assumed to take 1 hour each.
 */
data class FloatingSlot(
  val task: WidgetItem,
  val slotStart: Instant,
  val slotEnd: Instant,
)
