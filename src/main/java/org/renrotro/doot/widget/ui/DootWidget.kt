/*
 * Loads the widget's stored items and reference time from DataStore and passes them to WidgetRoot
 * for rendering.
 */
package org.renrotro.doot.widget.ui

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.data.getDataStore
import java.time.Instant

/**
 * Root [GlanceAppWidget] subclass.
 *
 * Reads a snapshot of the DataStore preferences once per [provideGlance] call:
 *   - items — WidgetItems parsed from the stored JSON; empty if missing or malformed
 *   - now   — stored ISO instant; falls back to device time if missing or malformed
 */
class DootWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // first() takes a single snapshot. Values read here stay fixed for the content set up by
        // this call.
        val prefs = context.getDataStore().data.first()

        // ── deserialise state ────────────────────────────────────────────────────
        val items: List<WidgetItem> = runCatching {
            // return@runCatching leaves only the lambda, so a missing key gives an empty list
            // directly as a success.
            val raw = prefs[Keys.ITEMS_JSON] ?: return@runCatching emptyList()
            json.decodeFromString(ListSerializer(WidgetItem.serializer()), raw)
        }.getOrElse { emptyList() }

        // An unparseable NOW string becomes null through getOrNull, so the elvis falls through to
        // Instant.now().
        val nowInstant: Instant = prefs[Keys.NOW]?.let {
            runCatching { Instant.parse(it) }.getOrNull()
        } ?: Instant.now()

        // items and nowInstant are captured by the content lambda, which does not read DataStore
        // again.
        provideContent {
            WidgetRoot(
                items,
                nowInstant,
            )
        }
    }
}
