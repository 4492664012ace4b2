/*
 * Draws the settings form: a single-line field each for the server URL and the token, a button
 * that tests the typed values, and a Save button. Edits stay in local state until a button hands
 * both values to its callback. The test callback also gets a setter that stores the returned
 * message in testResult, and that message shows under the button once it is non-empty. Nothing
 * here trims or checks the values; the callers decide what happens to them.
 */
package org.renrotro.doot.widget.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The fields start from the saved values and take them again whenever those change, e.g. once loaded. */
@Composable
internal fun SettingsScreen(
    savedUrl: String,
    savedToken: String,
    onSave: (String, String) -> Unit,
    onTestConnection: (String, String, (String) -> Unit) -> Unit,
) {
    // The savedUrl key means a new saved value, such as the one loaded after launch, replaces
    // whatever was typed. Without the key, the field would keep its first value and never show the
    // loaded URL.
    var url by remember(savedUrl) { mutableStateOf(savedUrl) }
    var token by remember(savedToken) { mutableStateOf(savedToken) }
    // This state has no key, so the last test message stays when the saved values change. An empty
    // string means no test has answered yet.
    var testResult by remember { mutableStateOf("") }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = { Text("Server URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it },
                    label = { Text("Token") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The third argument is how the caller reports back, possibly after this click
                // returns. Writing testResult triggers a recomposition, and the message then
                // appears below.
                Button(onClick = { onTestConnection(url, token) { testResult = it } }) {
                    Text("Test connection")
                }
                if (testResult.isNotEmpty()) Text(testResult)
                // The raw typed values are passed on; any trimming happens in whatever onSave does
                // with them.
                Button(onClick = { onSave(url, token) }) {
                    Text("Save")
                }
            }
        }
    }
}
