// Stand-in for androidx.work (WorkManager), an AAR that Maven Central does not serve: a small
// working replacement with the members this app calls. It keeps unique work by name, creates the
// worker with (Context, WorkerParameters) and runs it when the host, playing the system's job
// scheduler, calls runDue().
package androidx.work

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.runBlocking
import java.util.UUID
import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType) = apply { network = networkType }
        fun build() = Constraints(network)
    }
}

class Data(private val values: Map<String, Any?>) {
    fun getBoolean(key: String, defaultValue: Boolean) = values[key] as? Boolean ?: defaultValue
}

fun workDataOf(vararg pairs: Pair<String, Any?>) = Data(pairs.toMap())

/** One-time work has no repeat interval; periodic work repeats every [repeatIntervalMillis]. */
class WorkRequest(
    val workerClass: Class<out ListenableWorker>,
    val inputData: Data,
    val constraints: Constraints,
    val repeatIntervalMillis: Long?,
) {
    val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out ListenableWorker>, private val repeatIntervalMillis: Long?) {
        private var inputData = Data(emptyMap())
        private var constraints = Constraints.Builder().build()
        fun setInputData(inputData: Data) = apply { this.inputData = inputData }
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = WorkRequest(workerClass, inputData, constraints, repeatIntervalMillis)
    }
}

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = WorkRequest.Builder(W::class.java, null)

/**
 * There is no lower bound on the interval here; WorkManager raises intervals under 15 minutes to
 * 15.
 */
inline fun <reified W : ListenableWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) =
    WorkRequest.Builder(W::class.java, repeatIntervalTimeUnit.toMillis(repeatInterval))

/** This app only keeps existing work. */
enum class ExistingWorkPolicy { KEEP }
enum class ExistingPeriodicWorkPolicy { KEEP }

class WorkerParameters(val inputData: Data, val runAttemptCount: Int)

abstract class ListenableWorker(appContext: Context, private val params: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext
    val inputData: Data get() = params.inputData
    val runAttemptCount: Int get() = params.runAttemptCount

    sealed class Result {
        class Success : Result()
        class Retry : Result()
        class Failure : Result()
        companion object {
            fun success(): Result = Success()
            fun retry(): Result = Retry()
            fun failure(): Result = Failure()
        }
    }
}

abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    abstract suspend fun doWork(): Result
}

class WorkInfo(val id: UUID, val state: State, val runAttemptCount: Int, val constraints: Constraints, val periodic: Boolean) {
    /**
     * WorkManager also has RUNNING, BLOCKED and CANCELLED; work here stays ENQUEUED while it runs.
     */
    enum class State { ENQUEUED, SUCCEEDED, FAILED }
}

class WorkManager private constructor(private val context: Context) {
    private class Work(val request: WorkRequest) {
        var state = WorkInfo.State.ENQUEUED
        var attempts = 0
    }

    private val unique = linkedMapOf<String, Work>()

    fun enqueueUniquePeriodicWork(uniqueWorkName: String, policy: ExistingPeriodicWorkPolicy, request: WorkRequest) =
        enqueueKept(uniqueWorkName, request)

    fun enqueueUniqueWork(uniqueWorkName: String, policy: ExistingWorkPolicy, request: WorkRequest) =
        enqueueKept(uniqueWorkName, request)

    /** KEEP: unfinished work under the name stays and the new request is dropped; finished work is replaced. */
    @Synchronized
    private fun enqueueKept(name: String, request: WorkRequest) {
        if (unique[name]?.state != WorkInfo.State.ENQUEUED) unique[name] = Work(request)
    }

    /** Answers at once (the library answers with a future). */
    @Synchronized
    fun getWorkInfosForUniqueWork(uniqueWorkName: String): List<WorkInfo> = listOfNotNull(unique[uniqueWorkName]?.let {
        WorkInfo(it.request.id, it.state, it.attempts, it.request.constraints, it.request.repeatIntervalMillis != null)
    })

    /**
     * The host's part, standing for the system's job scheduler: each enqueued work whose constraints
     * hold runs once. Retried work runs again, with runAttemptCount one higher, on the next call;
     * periodic work stays enqueued after a run, and one-time work ends.
     */
    fun runDue() {
        for (work in synchronized(this) { unique.values.toList() }) {
            // Neither the repeat interval nor retry backoff delays a run here: every enqueued work
            // whose constraints hold runs on each call, where WorkManager waits for both.
            if (work.state != WorkInfo.State.ENQUEUED || !constraintsHold(work.request.constraints)) continue
            val params = WorkerParameters(work.request.inputData, work.attempts)
            val worker = work.request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, params) as CoroutineWorker
            // An exception from doWork leaves runDue and the work's state unchanged; WorkManager
            // counts it as a failure.
            val result = runBlocking { worker.doWork() }
            synchronized(this) {
                when {
                    result is ListenableWorker.Result.Retry -> work.attempts++
                    work.request.repeatIntervalMillis != null -> work.attempts = 0
                    result is ListenableWorker.Result.Success -> work.state = WorkInfo.State.SUCCEEDED
                    else -> work.state = WorkInfo.State.FAILED
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun constraintsHold(constraints: Constraints) =
        constraints.requiredNetworkType == NetworkType.NOT_REQUIRED ||
            context.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo?.isConnected == true

    companion object {
        /**
         * Work is kept only in memory, while WorkManager stores it in a database that outlives the
         * process.
         */
        private var instance: WorkManager? = null

        /** One per application: a new application (a new run of the host) starts with no work. */
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
