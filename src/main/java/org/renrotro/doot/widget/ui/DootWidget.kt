/*
 * Loads the widget's stored items and reference time from DataStore and passes them to WidgetRoot
 * for rendering.
 */
package org.renrotro.doot.widget.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.renrotro.doot.widget.R
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.SlotPacker
import org.renrotro.doot.widget.data.TaskFragment
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.data.dataStore

/**
 * Root [GlanceAppWidget] subclass.
 *
 * Reads a snapshot of the DataStore preferences once per [provideGlance] call:
 *   - items — WidgetItems parsed from the stored JSON; empty if missing or malformed
 *   - now   — stored ISO instant; falls back to device time if missing or malformed
 */
class DootWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // first() takes a single snapshot. Values read here stay fixed for the content set up by
        // this call.
        val prefs = context.dataStore.data.first()

        // ── deserialise state ────────────────────────────────────────────────────
        val items: List<WidgetItem> = runCatching {
            // return@runCatching leaves only the lambda, so a missing key gives an empty list
            // directly as a success.
            val raw = prefs[Keys.ITEMS_JSON] ?: return@runCatching emptyList()
            json.decodeFromString(ListSerializer(WidgetItem.serializer()), raw)
        }.getOrElse { emptyList() }

        // An unparseable NOW string becomes null through getOrNull, so the elvis falls through to
        // Instant.now().
        val nowInstant: Instant = prefs[Keys.NOW]?.let {
            runCatching { Instant.parse(it) }.getOrNull()
        } ?: Instant.now()

        // items and nowInstant are captured by the content lambda, which does not read DataStore
        // again.
        provideContent {
            WidgetRoot(
                items,
                nowInstant,
            )
        }
    }
}

private val json = Json { ignoreUnknownKeys = true }

/**
 * Any source not listed here is drawn in grey.
 */
fun sourceColor(source: String): Color = when (source) {
    "calendar"  -> Color(0xFF9B59B6)
    "gtasks"    -> Color(0xFFF39C12)
    "trello"    -> Color(0xFF0079BF)
    "todoist"   -> Color(0xFFE44332)
    "plantoeat" -> Color(0xFF5CB85C)
    else        -> Color(0xFF888888)
}

// ---------------------------------------------------------------------------
// Root
//
// Items and the current time are passed in as plain params.
// Only non-composable helpers (hourLabel, calc*) are private top-level.
// ---------------------------------------------------------------------------

@Composable
fun WidgetRoot(items: List<WidgetItem>, now: Instant) {
        val zone = ZoneId.systemDefault()
        val nowZoned = now.atZone(zone)

        // Sorted by start so events appear in time order inside each hour row.
        val scheduled = items.filter { it.start != null }
            .sortedBy { Instant.parse(it.start!!) }

        val floatingTasks = items.filter { it.start == null }
        // Undated tasks are packed around the scheduled events. Each fragment is listed under the
        // hour holding its startTime.
        val taskFragments = SlotPacker.pack(floatingTasks, scheduled, now)

        val gridStart = calcGridStart(scheduled, nowZoned.hour)
        val gridEnd   = calcGridEnd(scheduled, nowZoned.hour)

        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(Color.Transparent)
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // Day label — tappable, opens Google Calendar
            Row(
                modifier = GlanceModifier.fillMaxWidth().padding(bottom = 4.dp),
            ) {
                Text(
                    text = "Today",
                    style = TextStyle(color = ColorProvider(Color(0xFFDDDDDD)), fontSize = 10.sp),
                    modifier = GlanceModifier.clickable(
                        actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.google.com")))
                    ),
                )
            }

            // The range is inclusive, so both boundary hours get a row. Glance drops the children of
            // a Column past the tenth, so the rows go in nested Columns of up to ten.
            for (hours in (gridStart..gridEnd).chunked(10)) {
                Column(modifier = GlanceModifier.fillMaxWidth()) {
                    for (hour in hours) {
                        HourRow(hour, nowZoned, scheduled, taskFragments, zone)
                    }
                }
            }
        }
    }

// ---------------------------------------------------------------------------
// Hour row — shows label + now-indicator or events
// ---------------------------------------------------------------------------

@Composable
fun HourRow(
    hour: Int,
    nowZoned: ZonedDateTime,
    scheduled: List<WidgetItem>,
    fragments: List<TaskFragment>,
    zone: ZoneId,
) {
    // Hour bounds are built on today's date in the widget's zone. Items on other days fall outside
    // every row and are not shown.
    val hourStart = nowZoned.withHour(hour).withMinute(0).withSecond(0).withNano(0).toInstant()
    // Exclusive end: start of the next hour, or the last second of the day for 23
    val hourEnd   = if (hour < 23) nowZoned.withHour(hour + 1).withMinute(0).withSecond(0).withNano(0).toInstant()
                    else nowZoned.withHour(23).withMinute(59).withSecond(59).withNano(0).toInstant()
    // Compared in the same zone as the row bounds, so exactly one row carries the now-line.
    val isNowHour = nowZoned.hour == hour

    val eventsHere = scheduled.filter {
        // An event lands in the row whose half-open hour range contains its start. Events are not
        // repeated across later hours they span.
        it.start?.let { s -> val i = Instant.parse(s); i >= hourStart && i < hourEnd } ?: false
    }
    val tasksHere = fragments.filter {
        it.startTime >= hourStart && it.startTime < hourEnd
    }

    Row(
        modifier = GlanceModifier.fillMaxWidth().wrapContentHeight(),
        verticalAlignment = Alignment.Top,
    ) {
        // Label column — fixed width
        Text(
            text = hourLabel(hour),
            modifier = GlanceModifier.width(28.dp).padding(top = 2.dp),
            style = TextStyle(
                color = ColorProvider(Color(0x4DFFFFFF)),
                fontSize = 8.sp,
            ),
        )

        // Content column: now-line, events and task fragments of this hour
        Column(modifier = GlanceModifier.defaultWeight()) {
            // The now-line marks the current hour as a whole, not the minute within it. It is
            // drawn above that hour's events.
            if (isNowHour) {
                Box(
                    modifier = GlanceModifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Color(0xFF00D4FF)),
                ) {}
            }
            for (event in eventsHere) {
                // A missing or unparseable end counts as not past, so the event stays at full
                // opacity.
                val isPast = event.end
                    ?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    ?.isBefore(nowZoned.toInstant())
                    ?: false
                EventBlock(event, isPast)
            }
            for (fragment in tasksHere) {
                TaskFragmentBlock(fragment)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Event block
// ---------------------------------------------------------------------------

@Composable
fun EventBlock(event: WidgetItem, isPast: Boolean) {
    val color  = sourceColor(event.source)
    // Past events are dimmed to half alpha on both the colour bar and the title.
    val alpha  = if (isPast) 0.5f else 1f
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.url.ifEmpty { "https://calendar.google.com" })))),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = GlanceModifier
                .width(3.dp)
                .height(20.dp)
                .background(color.copy(alpha = alpha)),
        ) {}
        Text(
            text = event.title,
            modifier = GlanceModifier.padding(start = 6.dp),
            style = TextStyle(
                color = ColorProvider(Color.White.copy(alpha = alpha)),
                fontSize = 11.sp,
            ),
            maxLines = 1,
        )
    }
}

// ---------------------------------------------------------------------------
// Task fragment block
// ---------------------------------------------------------------------------

@Composable
fun TaskFragmentBlock(fragment: TaskFragment) {
    Column(
        modifier = GlanceModifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(Color(0xFF1E1E1E)),
    ) {
        // Every fragment carries the same "TODAY" header whatever hour it falls in.
        Text(
            text = "TODAY",
            modifier = GlanceModifier.padding(start = 8.dp, top = 3.dp, bottom = 1.dp),
            style = TextStyle(color = ColorProvider(Color(0x73FFFFFF)), fontSize = 7.sp, fontWeight = FontWeight.Bold),
        )
        for (slot in fragment.slots) {
            TaskRow(slot.task)
        }
    }
}

@Composable
fun TaskRow(task: WidgetItem) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Completable tasks get a checkbox that runs CompleteTaskAction with the task's id and
        // source. Other tasks get a plain dot in the source colour.
        if (task.completable) {
            Image(
                provider = ImageProvider(R.drawable.ic_checkbox_empty),
                contentDescription = "Complete ${task.title}",
                modifier = GlanceModifier
                    .size(14.dp)
                    .clickable(actionRunCallback<CompleteTaskAction>(
                        actionParametersOf(
                            CompleteTaskAction.idKey to task.id,
                            CompleteTaskAction.sourceKey to task.source,
                        )
                    )),
                colorFilter = ColorFilter.tint(ColorProvider(sourceColor(task.source))),
            )
        } else {
            // Color dot indicator
            Box(
                modifier = GlanceModifier
                    .size(8.dp)
                    .background(sourceColor(task.source).copy(alpha = 0.6f)),
            ) {}
        }
        Text(
            text = task.title,
            modifier = GlanceModifier.padding(start = 7.dp),
            style = TextStyle(color = ColorProvider(Color(0xFFDDDDDD)), fontSize = 10.sp),
            maxLines = 1,
        )
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

private fun hourLabel(hour: Int): String = when {
    // 12-hour labels: 0 becomes "12a", 12 becomes "12p" and 13 becomes "1p".
    hour == 0 -> "12a"
    hour < 12 -> "${hour}a"
    hour == 12 -> "12p"
    else -> "${hour - 12}p"
}

private fun calcGridStart(events: List<WidgetItem>, nowHour: Int): Int {
    // Hours are taken in the system zone, matching the zone WidgetRoot uses for the rows.
    val earliest = events.mapNotNull { it.start }
        .mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
        .minOrNull()
        ?.atZone(ZoneId.systemDefault())?.hour
        ?: nowHour
    // Start one hour before the earlier of the first event's hour and the current hour, never
    // below 0. For example, first event at 9 and now 14 gives 8; with no events at hour 0, max(0,
    // -1) gives 0.
    return maxOf(0, minOf(earliest, nowHour) - 1)
}

/**
 * Uses end times, not start times, so a long event's final hour stays on the grid. Unparseable
 * ends are dropped rather than failing the render.
 */
private fun calcGridEnd(events: List<WidgetItem>, nowHour: Int): Int {
    val latest = events.mapNotNull { it.end }
        .mapNotNull { runCatching { Instant.parse(it) }.getOrNull() }
        .maxOrNull()
        ?.atZone(ZoneId.systemDefault())?.hour
        ?: (nowHour + 8)
    // End one hour after the later of the last event end's hour and the hour after now, never
    // above 23. For example, now 14 and last end 16:30 gives max(16, 15) + 1 = 17. With no events
    // the default of now + 8 applies: now 14 gives 23, now 20 gives 29, clamped to 23.
    return minOf(23, maxOf(latest, nowHour + 1) + 1)
}
