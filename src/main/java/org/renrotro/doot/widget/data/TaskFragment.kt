package org.renrotro.doot.widget.data

import java.time.Instant

/** A contiguous run of floating task slots. */
data class TaskFragment(
  val slots: List<FloatingSlot>,
  val startTime: Instant,
  val endTime: Instant,
)
