/*
 * Renders DootWidget through Glance into real Android views under Robolectric and checks what a
 * user sees: rows, text colours, tap targets and task completion. Each test stores a snapshot
 * (items JSON plus the server's now) in the DataStore that resetApp cleared, then composes at
 * 300×600 dp. shown() reads the texts and image descriptions in view order. With the zone pinned
 * to UTC, the hour labels follow the stored now rather than the device clock.
 */
package org.renrotro.doot.widget

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.work.WorkInfo
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.ui.DootWidget
import org.renrotro.doot.widget.work.CompleteWorker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DootWidgetTest {
    /**
     * As a rule, the server starts before each test and shuts down after it. Only the completion
     * test queues answers on it.
     */
    @get:Rule val server = MockWebServer()

    /**
     * At 10:15 the 10a row is the current hour. The labels in the expectations below are derived
     * from this value.
     */
    private val now = "2026-12-18T10:15:00Z"
    /**
     * Standup ends at 9:30, before now, so it is drawn as past.
     */
    private val standup = WidgetItem("e1", "Standup", "calendar", "event", "2026-12-18T09:00:00Z", "2026-12-18T09:30:00Z")
    /**
     * Because it has a url, tapping Review opens that address instead of the calendar.
     */
    private val review = WidgetItem("e2", "Review", "trello", "event", "2026-12-18T10:30:00Z", "2026-12-18T11:30:00Z", url = "https://example.org/review")
    /**
     * completable gives this task the checkbox shown as "Complete Buy milk". Read, without the
     * flag, gets none in the expected list.
     */
    private val milk = WidgetItem("t1", "Buy milk", "todoist", "task", completable = true)
    private val read = WidgetItem("t2", "Read", "gtasks", "task")

    @Before fun setUp() = resetApp()

    @OptIn(ExperimentalGlanceApi::class)
    private fun widget(): View {
        // compose renders the widget once, off-screen, to RemoteViews at the given size. apply
        // then inflates them so the test can walk real views.
        val views = runBlocking { DootWidget().compose(context, size = DpSize(300.dp, 600.dp)) }
        return views.apply(context, FrameLayout(context))
    }

    /**
     * Takes the first TextView whose text matches exactly and throws if there is none.
     */
    private fun View.textView(text: String) = descendants().first { (it as? TextView)?.text?.toString() == text } as TextView

    @Test
    fun drawsHoursEventsAndTasksPackedAfterNow() {
        storeSnapshot(itemsJson(standup, review, milk, read), now)
        val view = widget()
        // Rows from 8a (before the first event) to 12p (after the last end, 11:30); the tasks do not
        // fit before Review, so they start at its end, in the 11a row.
        assertEquals(
            listOf("Today", "8a", "9a", "Standup", "10a", "Review", "11a", "TODAY", "Complete Buy milk", "Buy milk", "Read", "12p"),
            view.shown(),
        )
        // ushr 24 keeps the alpha byte. The past Standup is drawn at 0x80 (half opaque) and the
        // upcoming Review at 0xFF.
        assertEquals(0x80, view.textView("Standup").currentTextColor ushr 24)
        assertEquals(0xFF, view.textView("Review").currentTextColor ushr 24)
    }

    @Test
    fun malformedItemsShowOnlyTheHours() {
        // Unparseable items must still render, just with no items, so only the hour rows remain.
        storeSnapshot("{not json", now)
        // No events: one hour before now to now + 8, plus one.
        assertEquals(listOf("Today", "9a", "10a", "11a", "12p", "1p", "2p", "3p", "4p", "5p", "6p", "7p"), widget().shown())
    }

    @Test
    fun tapsOpenTheCalendarOrTheEventsUrl() {
        storeSnapshot(itemsJson(standup, review), now)
        val view = widget()
        val app = shadowOf(context as Application)
        // Today and Standup, which has no url, both open the calendar, while Review opens its own
        // url. nextStartedActivity takes each started intent in order.
        for ((label, url) in listOf("Today" to "https://calendar.google.com", "Review" to review.url, "Standup" to "https://calendar.google.com")) {
            view.click(label)
            val started = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }

    @Test
    fun checkboxTapCompletesTheTaskOnTheServer() {
        storeSettings(server.baseUrl(), "secret")
        storeSnapshot(itemsJson(milk), now)
        // MockWebServer answers in queue order: first an empty 200 for the POST, then, via serve,
        // an empty snapshot for the GET that follows it.
        server.enqueue(MockResponse())
        server.serve(now)
        widget().click("Complete Buy milk")
        // CompleteWorker runs on a WorkManager thread, so the test polls until its one-off work
        // ends.
        settle { finished(CompleteWorker::class.java.name) }
        assertEquals(WorkInfo.State.SUCCEEDED, workInfos(CompleteWorker::class.java.name).single().state)

        val complete = server.takeRequest()
        assertEquals("POST /widget/complete", "${complete.method} ${complete.path}")
        assertEquals("""{"id":"t1","source":"todoist"}""", complete.body.readUtf8())
        // After the POST, a GET /widget follows. The refreshed snapshot has no items, so the
        // redraw below shows only hours.
        assertEquals("GET /widget", server.takeRequest().let { "${it.method} ${it.path}" })
        assertEquals(listOf("Today", "9a", "10a", "11a", "12p", "1p", "2p", "3p", "4p", "5p", "6p", "7p"), widget().shown())
    }
}
