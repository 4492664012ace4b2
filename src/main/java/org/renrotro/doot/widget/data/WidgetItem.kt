/*
 * Describes one widget entry as a kotlinx-serializable record, in which the JSON key is_all_day
 * fills isAllDay.
 */
package org.renrotro.doot.widget.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires id, title, source and type, while absent start and end stay null and other
 * missing fields take their defaults.
 */
@Serializable
data class WidgetItem(
    val id: String,
    val title: String,
    val source: String,
    val type: String,
    val start: String? = null,
    val end: String? = null,
    @SerialName("is_all_day") val isAllDay: Boolean = false,
    val url: String = "",
    val completable: Boolean = false,
)
