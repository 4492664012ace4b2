/*
 * Serializable payload pairing a timestamp string with widget items.
 */
package org.renrotro.doot.widget.data

import kotlinx.serialization.Serializable

@Serializable
data class WidgetResponse(
    val now: String,
    val items: List<WidgetItem>,
)
