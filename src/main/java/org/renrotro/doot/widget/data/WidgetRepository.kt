package org.renrotro.doot.widget.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val json = Json { ignoreUnknownKeys = true }

/**
 * Talks to the user's server at [baseUrl]: `GET /widget` gives the [WidgetResponse], and
 * `POST /widget/complete` with `{"id", "source"}` marks an item done. Both send [token] as a bearer
 * token; a network error or a non-2xx answer is a failed [Result].
 */
class WidgetRepository(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val token: String,
) {
    /** Asks the server for the current snapshot and stores nothing. */
    suspend fun fetch(): Result<WidgetResponse> = call(Request.Builder().url("$baseUrl/widget")) { body ->
        json.decodeFromString(WidgetResponse.serializer(), body)
    }

    /** Fetches the snapshot and, only when that succeeded, stores its items, now and the time of storing. */
    suspend fun fetchAndPersist(context: Context): Result<WidgetResponse> = fetch().onSuccess { response ->
        context.dataStore.edit { prefs ->
            prefs[Keys.ITEMS_JSON] = json.encodeToString(ListSerializer(WidgetItem.serializer()), response.items)
            prefs[Keys.NOW] = response.now
            prefs[Keys.LAST_UPDATED] = System.currentTimeMillis()
        }
    }

    suspend fun complete(context: Context, id: String, source: String): Result<Unit> {
        val body = buildJsonObject {
            put("id", id)
            put("source", source)
        }.toString().toRequestBody("application/json".toMediaType())
        return call(Request.Builder().url("$baseUrl/widget/complete").post(body)) {}
    }

    private suspend fun <T> call(request: Request.Builder, read: (String) -> T): Result<T> =
        withContext(Dispatchers.IO) {
            runCatching {
                client.newCall(request.header("Authorization", "Bearer $token").build()).execute().use { response ->
                    check(response.isSuccessful) { "HTTP ${response.code}" }
                    read(response.body!!.string())
                }
            }
        }
}
