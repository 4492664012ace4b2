package org.renrotro.doot.widget.ui

import androidx.datastore.preferences.core.MutablePreferences
import org.renrotro.doot.widget.data.Keys

// The server URL is stored without trailing slashes.
internal suspend fun MutablePreferences.saveSettings(
    url: String,
    token: String,
) {
    // All trailing slashes are removed, e.g. "host//" becomes "host".
    this[Keys.SERVER_URL] = url.trimEnd('/')
    this[Keys.TOKEN] = token
}
