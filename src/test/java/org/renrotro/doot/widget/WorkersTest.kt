/*
 * Checks RefreshWorker and CompleteWorker against a MockWebServer. An update broadcast must fetch
 * and store the snapshot. A blank token or incomplete input must fail without any request, a
 * server error must retry and store nothing, and removing the last widget must cancel the periodic
 * refresh. Some tests go through broadcasts and WorkManager. Others run a worker directly and
 * compare its Result.
 */
package org.renrotro.doot.widget

import android.appwidget.AppWidgetManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.renrotro.doot.widget.data.Keys
import org.renrotro.doot.widget.data.WidgetItem
import org.renrotro.doot.widget.work.CompleteWorker
import org.renrotro.doot.widget.work.RefreshWorker
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    @get:Rule val server = MockWebServer()

    private val now = "2026-12-18T10:15:00Z"
    private val milk = WidgetItem("t1", "Buy milk", "todoist", "task", completable = true)

    @Before fun setUp() = resetApp()

    /**
     * Builds the worker outside WorkManager and blocks on startWork, so its Result can be compared
     * directly. The given pairs become its input Data.
     */
    private inline fun <reified W : androidx.work.ListenableWorker> run(vararg input: Pair<String, String>) =
        TestListenableWorkerBuilder<W>(context).setInputData(workDataOf(*input)).build().startWork().get()

    @Test
    fun anUpdateFetchesAndStoresTheSnapshot() {
        storeSettings(server.baseUrl(), "secret")
        server.serve(now, milk)
        // The broadcast goes to DootWidgetReceiver, which enqueues the refresh; settle then waits
        // for that one-off work to end.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, 1)
        settle { finished(RefreshWorker::class.java.name) }

        assertEquals(WorkInfo.State.SUCCEEDED, workInfos(RefreshWorker::class.java.name).single().state)
        val request = server.takeRequest()
        assertEquals("GET /widget", "${request.method} ${request.path}")
        assertEquals("Bearer secret", request.getHeader("Authorization"))
        // The stored JSON matches the test's own encoding of the same item, so the stored items
        // equal exactly what the server sent.
        assertEquals(itemsJson(milk), storedPrefs()[Keys.ITEMS_JSON])
        assertEquals(now, storedPrefs()[Keys.NOW])
    }

    @Test
    fun aRefreshWithoutTokenFailsAndSendsNothing() {
        // A token of one space counts as missing, so the worker fails before any request is made.
        storeSettings(server.baseUrl(), " ")
        assertEquals(Result.failure(), run<RefreshWorker>())
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aFailedFetchRetriesAndStoresNothing() {
        storeSettings(server.baseUrl(), "secret")
        server.enqueue(MockResponse().setResponseCode(500))
        // A server error gives retry, not failure. fetchAndPersist writes only on success, so
        // nothing is stored.
        assertEquals(Result.retry(), run<RefreshWorker>())
        assertNull(storedPrefs()[Keys.ITEMS_JSON])
    }

    @Test
    fun aCompleteWithoutItsInputFailsAndSendsNothing() {
        storeSettings(server.baseUrl(), "secret")
        // KEY_ID alone, without the source, is not enough input to send a completion.
        assertEquals(Result.failure(), run<CompleteWorker>(CompleteWorker.KEY_ID to "t1"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun removingTheLastWidgetCancelsThePeriodicRefresh() {
        // The unique refresh work holds exactly one entry, and single() throws if there are more.
        val refresh = { WorkManager.getInstance(context).getWorkInfosForUniqueWork(RefreshWorker.WORK_NAME).get().single().state }
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        assertEquals(WorkInfo.State.ENQUEUED, refresh())
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        // Cancelling leaves the entry in place with state CANCELLED rather than removing it.
        assertEquals(WorkInfo.State.CANCELLED, refresh())
    }
}
