/*
 * Connects a tap on a widget item to background completion through CompleteWorker. The companion's
 * keys carry the item id and source from the place that builds the action into onAction, which
 * enqueues the work and returns.
 */
package org.renrotro.doot.widget.ui

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import org.renrotro.doot.widget.work.CompleteWorker

/**
 * Reads the item id and source from the [ActionParameters] and enqueues
 * [CompleteWorker] for that item. Does nothing if either parameter is missing.
 */
class CompleteTaskAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val id = parameters[idKey] ?: return
        val source = parameters[sourceKey] ?: return
        // The id and source pass to the worker as read.
        CompleteWorker.enqueue(context, id, source)
    }

    companion object {
        /**
         * The code that builds the action must use these same keys, or onAction finds null and
         * returns without enqueuing anything.
         */
        val idKey = ActionParameters.Key<String>("item_id")
        val sourceKey = ActionParameters.Key<String>("item_source")
    }
}
