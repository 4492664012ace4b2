package org.renrotro.doot.widget

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.renrotro.doot.widget.data.SlotPacker
import org.renrotro.doot.widget.data.TaskFragment
import org.renrotro.doot.widget.data.WidgetItem

class SlotPackerTest {
    private val now = Instant.parse("2026-12-18T10:00:00Z")
    private fun task(id: String) = WidgetItem(id, id, "todoist", "task")
    private fun event(start: String, end: String) = WidgetItem(start, start, "calendar", "event", "2026-12-18T$start:00Z", "2026-12-18T$end:00Z")

    /** Each fragment as its tasks' ids and the hours its slots start at. */
    private fun List<TaskFragment>.layout() = map { f -> f.slots.map { "${it.task.id}@${it.slotStart.toString().substring(11, 16)}" } }

    @Test
    fun tasksKeepTheirOrderOneHourEachFromNow() {
        val packed = SlotPacker.pack(listOf(task("b"), task("a"), task("c")), emptyList(), now)
        assertEquals(listOf(listOf("b@10:00", "a@11:00", "c@12:00")), packed.layout())
        assertEquals(Instant.parse("2026-12-18T13:00:00Z"), packed.single().endTime)
    }

    @Test
    fun aSlotMovesPastEveryEventItWouldOverlapEvenUnsorted() {
        // 10:00 hits the 10:30 event; its end, 11:00, hits the 10:45 one listed after it; a slot that
        // ends right at an event's start does not overlap it.
        val events = listOf(event("12:30", "13:00"), event("10:30", "11:00"), event("10:45", "11:30"))
        assertEquals(listOf(listOf("a@11:30")), SlotPacker.pack(listOf(task("a")), events, now).layout())
    }

    @Test
    fun anEventBetweenTwoSlotsSplitsTheFragments() {
        val packed = SlotPacker.pack(listOf(task("a"), task("b"), task("c")), listOf(event("11:00", "11:30")), now)
        assertEquals(listOf(listOf("a@10:00"), listOf("b@11:30", "c@12:30")), packed.layout())
    }

    @Test
    fun noTasksGiveNoFragments() {
        assertEquals(emptyList<TaskFragment>(), SlotPacker.pack(emptyList(), listOf(event("10:30", "11:00")), now))
    }
}
