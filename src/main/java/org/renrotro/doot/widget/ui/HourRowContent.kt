/*
 * Draws one hour row of a timeline inside a Glance column. The row has a faint divider, a brighter
 * marker only for the current hour, then that hour's events followed by its task fragments.
 * Rendering data comes in through the constructor, and drawing happens through invoke with the
 * caller's ColumnScope.
 */
package org.renrotro.doot.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import org.renrotro.doot.widget.data.TaskFragment
import org.renrotro.doot.widget.data.WidgetItem
import java.time.Instant
import java.time.ZonedDateTime

/**
 * Holds the already-filtered events and fragments for a single hour, plus the current time used to
 * mark events as past.
 */
private class HourRowContent(
    private val isNowHour: Boolean,
    private val eventsHere: List<WidgetItem>,
    private val fragsHere: List<TaskFragment>,
    private val nowZoned: ZonedDateTime,
) {
    /**
     * As an operator, an instance can be called like a function, row(columnScope), from composable
     * code.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Hairline horizontal rule
        Box(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color(0x1AFFFFFF)),
            content = {}
        )

        // "Now" indicator line (only on the current hour row)
        if (isNowHour) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xBFFFFFFF))
                    .padding(vertical = 2.dp),
                content = {}
            )
        }

        // Events first, then task fragments
        eventsHere.forEach { event ->
            val isPast = event.end?.let {
                // Instant-level comparison
                Instant.parse(it) < nowZoned.toInstant()
            } ?: false
            // An event with a null end never counts as past. Otherwise it is past only when its
            // end instant is strictly before nowZoned, so an end equal to now is still current.
            EventBlock(event, isPast)
        }
        fragsHere.forEach { frag ->
            TaskFragmentBlock(frag)
        }
    }
}
