/*
 * Drives SettingsActivity the way the launcher opens it for widget 7. Saved settings must fill the
 * fields, and Save must store the edited values and finish with RESULT_OK carrying the id. Test
 * connection must show the server's answer and store nothing. ActivityScenario launches the
 * activity, so the Compose rule is the empty kind and only finds and acts on nodes.
 */
package org.renrotro.doot.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.ui.SettingsActivity
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val server = MockWebServer()

    @Before fun setUp() = resetApp()

    /** Opens the settings for widget 7, as the launcher does when the widget is placed. */
    private fun open() = ActivityScenario.launchActivityForResult<SettingsActivity>(
        Intent(context, SettingsActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7),
    )

    /**
     * Settings load from the DataStore after the first frame, so text checks wait up to 10 seconds
     * instead of asserting at once.
     */
    private fun showsText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun savedSettingsFillTheFieldsAndSaveStoresTrimmedAndFinishes() {
        storeSettings("https://old.example", "old-token")
        val scenario = open()
        // Typing before this point could be overwritten, because the fields reset when the loaded
        // values arrive.
        showsText("https://old.example")
        showsText("old-token")

        // The two trailing slashes are here to check that saving strips them: the stored value
        // below has none.
        compose.onNodeWithText("Server URL").performTextReplacement("https://doot.example//")
        compose.onNodeWithText("Token").performTextReplacement("new-token")
        compose.onNodeWithText("Save").performClick()

        // scenario.result throws until the activity has finished, so settle polls it until it
        // succeeds.
        settle { runCatching { scenario.result }.isSuccess }
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // The launcher keeps the widget only when the same id comes back with RESULT_OK.
        assertEquals(7, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val prefs = storedPrefs()
        assertEquals("https://doot.example", prefs[Keys.SERVER_URL])
        assertEquals("new-token", prefs[Keys.TOKEN])
    }

    @Test
    fun testConnectionShowsTheItemCountOrTheFailure() {
        open()
        // The trailing slash checks that testConnection trims it before adding /widget.
        compose.onNodeWithText("Server URL").performTextReplacement(server.baseUrl() + "/")
        compose.onNodeWithText("Token").performTextReplacement("secret")
        server.serve("2026-12-18T10:15:00Z", WidgetItem("a", "A", "todoist", "task"), WidgetItem("b", "B", "todoist", "task"))
        compose.onNodeWithText("Test connection").performClick()
        showsText("Connected: 2 items")
        // The typed token goes out as a bearer Authorization header.
        assertEquals("Bearer secret", server.takeRequest().getHeader("Authorization"))

        // The second click gets a 401. The repository's status check turns this into the message
        // "HTTP 401", shown after "Failed: ".
        server.enqueue(MockResponse().setResponseCode(401))
        compose.onNodeWithText("Test connection").performClick()
        showsText("Failed: HTTP 401")
        // testConnection calls fetch, not fetchAndPersist, so even the earlier success left no
        // items stored.
        assertEquals(null, storedPrefs()[Keys.ITEMS_JSON])
    }
}
