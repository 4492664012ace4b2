/*
 * Defines the DataStore preference keys for the server URL, the token, cached items as JSON, a
 * current-time string and a long last-updated value.
 */
package org.renrotro.doot.widget.data

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

object Keys {
  val SERVER_URL = stringPreferencesKey("server_url")
  val TOKEN = stringPreferencesKey("token")
  val ITEMS_JSON = stringPreferencesKey("items_json")
  val NOW = stringPreferencesKey("now")
  val LAST_UPDATED = longPreferencesKey("last_updated")
}
