package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.ui.saveSettings
import org.robolectric.shadows.ShadowLooper

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * The DataStore outlives each test's application, so it is cleared; the widget's hours are taken in
 * the system zone, pinned here to UTC. WorkManager gets its test helper, as Robolectric does not
 * start the app's InitializationProvider.
 */
fun resetApp() {
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    runBlocking { context.dataStore.edit { it.clear() } }
    WorkManagerTestInitHelper.initializeTestWorkManager(context)
}

fun itemsJson(vararg items: WidgetItem) = Json.encodeToString(ListSerializer(WidgetItem.serializer()), items.toList())

fun storeSnapshot(itemsJson: String, now: String) = runBlocking {
    context.dataStore.edit {
        it[Keys.ITEMS_JSON] = itemsJson
        it[Keys.NOW] = now
    }
}

fun storedPrefs() = runBlocking { context.dataStore.data.first() }

fun storeSettings(url: String, token: String) = runBlocking { context.dataStore.edit { it.saveSettings(url, token) } }

fun MockWebServer.baseUrl() = url("/").toString().trimEnd('/')

fun MockWebServer.serve(now: String, vararg items: WidgetItem) =
    enqueue(MockResponse().setBody("""{"now":"$now","items":${itemsJson(*items)}}"""))

fun View.descendants(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

/** Every text and image description that the view shows, in order. */
fun View.shown(): List<String> = descendants().mapNotNull {
    when (it) {
        is TextView -> it.text.toString()
        is ImageView -> it.contentDescription?.toString()
        else -> null
    }
}

/** Clicks the nearest clickable view around the one that shows [label]. */
fun View.click(label: String) {
    var v = descendants().first { (it as? TextView)?.text?.toString() == label || it.contentDescription?.toString() == label }
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
    ShadowLooper.idleMainLooper()
}

/**
 * Runs the main looper's clock, and real time for the CoroutineWorkers on other threads, until
 * [done] holds or [seconds] have passed; what comes next asserts the outcome.
 */
fun settle(seconds: Int = 15, done: () -> Boolean) {
    for (i in 0 until seconds * 10) {
        if (done()) return
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(100)
    }
}

/** Sends an app-widget broadcast to DootWidgetReceiver, as the launcher's host does. */
fun broadcast(action: String, vararg ids: Int) {
    context.sendBroadcast(
        Intent(action).setComponent(ComponentName(context, DootWidgetReceiver::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.firstOrNull() ?: 0),
    )
    ShadowLooper.idleMainLooper()
}

fun workInfos(tag: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()

/** Whether the one-off work of [tag] has all ended; periodic work never does. */
fun finished(tag: String) = workInfos(tag).filter { it.periodicityInfo == null }.let { all -> all.isNotEmpty() && all.all { it.state.isFinished } }
