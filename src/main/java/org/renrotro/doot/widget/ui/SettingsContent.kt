/*
 * Shows one widget's settings screen: stored URL and token are loaded into state once, then passed
 * to SettingsScreen with save and test-connection callbacks. Saving runs in the activity's
 * lifecycleScope, while testing runs in the composition's scope.
 */
package org.renrotro.doot.widget.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class SettingsContent(
    private val activity: SettingsActivity,
    private val appWidgetId: Int,
) {
    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        // Both values start empty until loadSettings fills them, so the screen first renders with
        // blank fields.
        val savedUrlState = remember { mutableStateOf("") }
        val savedTokenState = remember { mutableStateOf("") }

        // The Unit key runs the load only once while Content stays in composition.
        LaunchedEffect(Unit) { loadSettings(activity, savedUrlState, savedTokenState) }

        var savedUrl by savedUrlState
        var savedToken by savedTokenState

        // Remembered on activity and appWidgetId, so recompositions reuse the same lambda.
        val onSave: (String, String) -> Unit = remember(activity, appWidgetId) {
            { url, token ->
                activity.lifecycleScope.launch {
                    activity.saveAndFinish(url, token, appWidgetId)
                }
            }
        }

        // A test still running is cancelled when Content leaves composition, and onResult is then
        // never called.
        val onTestConnection: (String, String, (String) -> Unit) -> Unit = { url, token, onResult ->
            scope.launch { testConnection(url, token, onResult) }
        }

        SettingsScreen(
            savedUrl = savedUrl,
            savedToken = savedToken,
            onSave = onSave,
            onTestConnection = onTestConnection,
        )
    }
}
