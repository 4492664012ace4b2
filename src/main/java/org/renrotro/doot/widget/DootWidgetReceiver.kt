/*
 * Connects the Glance widget to background refresh work: every update requests a one-off refresh,
 * adding the first widget instance calls schedule, and removing the last instance cancels the
 * worker's unique work.
 */
package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.WorkManager
import org.renrotro.doot.widget.ui.DootWidget
import org.renrotro.doot.widget.work.RefreshWorker

class DootWidgetReceiver : GlanceAppWidgetReceiver() {
  override val glanceAppWidget: GlanceAppWidget = DootWidget()

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)
    RefreshWorker.runOnce(context)
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    RefreshWorker.schedule(context)
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
    // This cancels only work enqueued under WORK_NAME, so it stops scheduled refreshes only if
    // schedule uses that same unique name.
    WorkManager.getInstance(context).cancelUniqueWork(RefreshWorker.WORK_NAME)
  }
}
