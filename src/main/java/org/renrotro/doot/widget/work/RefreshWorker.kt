/*
 * Polls the server for the widget's snapshot, saves it and redraws all widget instances. schedule
 * registers one named periodic request every 15 minutes that runs only while a network is
 * connected, and runOnce queues a single unconstrained run of the same doWork. Both paths read the
 * server URL and token from DataStore. A missing or blank value gives final failure, and a failed
 * fetch gives retry.
 */
package org.renrotro.doot.widget.work

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetRepository
import org.renrotro.doot.widget.data.dataStore
import org.renrotro.doot.widget.ui.DootWidget
import java.util.concurrent.TimeUnit

/** 15-min polling. Persists snapshot; triggers re-render. */
class RefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val prefs = ctx.dataStore.data.first()
        // Null and blank values are checked separately here, but both lead to the same failure.
        val baseUrl: String = prefs[Keys.SERVER_URL] ?: return Result.failure()
        if (baseUrl.isBlank()) return Result.failure()
        val token: String = prefs[Keys.TOKEN] ?: return Result.failure()
        if (token.isBlank()) return Result.failure()

        val repo = WidgetRepository(OkHttpClient(), baseUrl, token)
        val snapshotResult = repo.fetchAndPersist(ctx)
        if (snapshotResult.isFailure) return Result.retry()

        DootWidget().updateAll(ctx)
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "doot_widget_refresh"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // With KEEP, if work named WORK_NAME already exists, this request is dropped. Repeated
            // calls therefore neither reset the 15-minute period nor add duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        fun runOnce(context: Context) {
            // This request has no network constraint, so it can start offline. A failed fetch then
            // returns retry.
            val req = OneTimeWorkRequestBuilder<RefreshWorker>().build()
            WorkManager.getInstance(context).enqueue(req)
        }
    }
}
