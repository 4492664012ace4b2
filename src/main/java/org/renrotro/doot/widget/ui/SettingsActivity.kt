package org.renrotro.doot.widget.ui

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.work.RefreshWorker

/**
 * The widget's configure activity: the launcher opens it with the new widget's id, and the widget
 * is added only once it finishes with RESULT_OK.
 */
class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // Leaving without saving cancels the placement.
        setResult(RESULT_CANCELED)
        setContent { SettingsContent(this, appWidgetId).Content() }
    }

    suspend fun saveAndFinish(url: String, token: String, appWidgetId: Int) {
        dataStore.edit { it.saveSettings(url, token) }
        // Fills the new widget now instead of at the next periodic refresh.
        RefreshWorker.runOnce(this)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }
}

internal suspend fun loadSettings(context: Context, url: MutableState<String>, token: MutableState<String>) {
    val prefs = context.dataStore.data.first()
    url.value = prefs[Keys.SERVER_URL] ?: ""
    token.value = prefs[Keys.TOKEN] ?: ""
}

/** Fetches with the typed values, as they would be saved, and stores nothing. */
internal suspend fun testConnection(url: String, token: String, onResult: (String) -> Unit) {
    val result = WidgetRepository(OkHttpClient(), url.trimEnd('/'), token).fetch()
    onResult(result.fold({ "Connected: ${it.items.size} items" }, { "Failed: ${it.message}" }))
}
