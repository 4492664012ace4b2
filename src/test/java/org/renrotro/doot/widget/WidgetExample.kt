/*
 * Runs the whole user flow once under Robolectric, against the server named by system properties:
 * configure the widget, add it, tap its first checkbox, then remove it. Each step prints its
 * outcome instead of asserting, so a failure shows up as output, not as a red test. The steps
 * depend on their order: settings are saved before the widget is bound and updated, and the tap
 * waits for Glance's session to close so the redraw reads fresh data.
 */
package org.renrotro.doot.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.glance.session.SessionWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.ui.SettingsActivity
import org.renrotro.doot.widget.work.CompleteWorker
import org.renrotro.doot.widget.work.RefreshWorker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric plays the launcher that hosts the widget, against the server at
 * -Ddoot.url with -Ddoot.token (see the README). It prints what a user would see and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {
    /**
     * ActivityScenario launches the activity; the rule only finds and acts on its Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * One id links the configure intent, the shadow binding and the broadcasts, so they all refer
     * to the same widget.
     */
    private val widgetId = 1
    private val appWidgetManager get() = AppWidgetManager.getInstance(context)

    @Test
    fun run() {
        // Robolectric does not start the app's InitializationProvider: WorkManager's own helper does.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)

        println("== 1. configure widget $widgetId")
        val settings = ActivityScenario.launchActivityForResult<SettingsActivity>(
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(ComponentName(context, SettingsActivity::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
        )
        // If the property is not set, the field is filled with an empty string.
        compose.onNodeWithText("Server URL").performTextReplacement(System.getProperty("doot.url", ""))
        compose.onNodeWithText("Token").performTextReplacement(System.getProperty("doot.token", ""))
        compose.onNodeWithText("Test connection").performClick()
        // Matching either outcome lets the wait end on success or failure alike.
        val answer = hasText("Connected", substring = true) or hasText("Failed", substring = true)
        compose.waitUntil(10_000) { compose.onAllNodes(answer).fetchSemanticsNodes().isNotEmpty() }
        println("Test connection: " + compose.onAllNodes(answer).fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString())
        compose.onNodeWithText("Save").performClick()
        settle { runCatching { settings.result }.isSuccess }
        val result = settings.result
        println("Result: " + (if (result.resultCode == Activity.RESULT_OK) "OK" else "CANCELED") +
            ", widget " + result.resultData?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        println("== 2. add the widget")
        val provider = ComponentName(context, DootWidgetReceiver::class.java)
        // Robolectric's AppWidgetManager knows no providers until told. Registering the receiver
        // and binding the id lets getViewFor return this widget's views.
        shadowOf(appWidgetManager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(appWidgetManager).bindAppWidgetId(widgetId, provider)
        // As in WorkersTest, ENABLED enqueues the periodic refresh and UPDATE triggers a refresh
        // that fills the widget.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId)
        // A null before means any drawn widget that shows "Today" counts as ready.
        printWidget(RefreshWorker::class.java.name, null)

        println("== 3. tap the first checkbox")
        // A Glance session draws what DootWidget read when it opened, and stays open for about 45
        // seconds after each update: the user taps once it has closed, so that the redraw reads anew.
        settle(60) { workInfos(SessionWorker::class.java.name).none { it.state == WorkInfo.State.RUNNING } }
        val before = widget()?.shown()
        // Checkbox labels begin with "Complete " followed by the task title, so the first match is
        // the topmost checkbox.
        val checkbox = before?.firstOrNull { it.startsWith("Complete ") }
        if (checkbox == null) {
            println("(no checkbox shown)")
        } else {
            println("Tap: $checkbox")
            // The views are fetched again, because the host may have replaced them since before
            // was read.
            widget().click(checkbox)
            // Passing before makes printWidget wait for a widget that differs from it, which is
            // the redraw after completion.
            printWidget(CompleteWorker::class.java.name, before)
        }

        println("== 4. remove the widget")
        // DELETED for this id, then DISABLED as the last widget goes. WorkersTest shows that
        // DISABLED cancels the periodic refresh, so this line is expected to print false.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetId)
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        val refresh = WorkManager.getInstance(context).getWorkInfosForUniqueWork(RefreshWorker.WORK_NAME).get()
        println("Periodic refresh still scheduled: " + refresh.any { !it.state.isFinished })
    }

    private fun widget() = shadowOf(appWidgetManager).getViewFor(widgetId)

    /** Lets the work of [workTag] end and Glance's session redraw the widget, then prints what it shows. */
    private fun printWidget(workTag: String, before: List<String>?) {
        settle { finished(workTag) }
        println("Work: " + workInfos(workTag).filter { it.periodicityInfo == null }.map { it.state })
        // Waits for a widget that shows "Today" and differs from before. On timeout, it prints
        // whatever is there.
        settle { widget()?.shown()?.let { "Today" in it && it != before } == true }
        println("Widget: " + widget()?.shown())
    }
}
