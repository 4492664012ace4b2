/*
 * Runs a one-shot background job that reports one item as completed to the server, then pulls a
 * fresh snapshot and redraws every widget instance. enqueue packs the item id and source into the
 * work input, and doWork reads them back under the same keys, along with the server URL and token
 * from the app's DataStore. Missing input or settings end the job with final failure, while a
 * failed completion call asks WorkManager to retry the whole job.
 */
package org.renrotro.doot.widget.work

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.ui.DootWidget

/** Marks an item complete on the server; persists a new snapshot; triggers widget re-render. */
class CompleteWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val id = inputData.getString(KEY_ID) ?: return Result.failure()
        val source = inputData.getString(KEY_SOURCE) ?: return Result.failure()

        val ctx = applicationContext
        val prefs = ctx.dataStore.data.first()
        // A null or blank setting counts as missing and ends the job without retry.
        val baseUrl = prefs[Keys.SERVER_URL]?.takeIf { it.isNotBlank() } ?: return Result.failure()
        val token = prefs[Keys.TOKEN]?.takeIf { it.isNotBlank() } ?: return Result.failure()

        val repo = WidgetRepository(OkHttpClient(), baseUrl, token)
        val completeResult = repo.complete(ctx, id, source)
        if (completeResult.isFailure) return Result.retry()

        // Refetch so the visible card reflects the latest server state.
        repo.fetchAndPersist(ctx)
        // The refetch result is not checked, so the job succeeds once the completion call has.
        DootWidget().updateAll(ctx)
        return Result.success()
    }

    companion object {
        const val KEY_ID = "item_id"
        const val KEY_SOURCE = "item_source"

        /**
         * Each call queues a separate request with no network constraint, so completing two items
         * gives two independent jobs.
         */
        fun enqueue(context: Context, id: String, source: String) {
            val data = workDataOf(KEY_ID to id, KEY_SOURCE to source)
            val req = OneTimeWorkRequestBuilder<CompleteWorker>()
                .setInputData(data)
                .build()
            WorkManager.getInstance(context).enqueue(req)
        }
    }
}
