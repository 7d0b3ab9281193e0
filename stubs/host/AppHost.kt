// The host's part for a run by hand: Robolectric stands for the device and creates MiteTorApp
// from the manifest, with the Supabase stand-in server on this machine; then, playing the system's
// job scheduler, it runs the work that is due once and prints what the app did.
package host

import android.app.NotificationManager
import androidx.work.WorkManager
import com.mitetor.app.Supa
import com.mitetor.app.push.Notifications
import com.mitetor.app.sync.SyncState
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import supabase.standin.SupabaseServer
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(Notifications.CHANNEL_ID)
        val work = WorkManager.getInstance(app)
        fun periodic() = work.getWorkInfosForUniqueWork("sync-periodic").map { "${it.state}, network ${it.constraints.requiredNetworkType}" }
        println("${app.javaClass.simpleName} started against ${Supa.client.supabaseUrl}")
        println("notification channel: ${channel?.id} (${channel?.name}); hourly sync: ${periodic()}")
        // This host makes one pass and stops, while the system scheduler keeps running due work
        // over time.
        work.runDue()
        val state = SyncState(app)
        println("after one scheduler pass: hourly sync ${periodic()}; signed in: ${Supa.backend.currentUserId()}; " +
            "last sync at ${state.lastSyncedAtMillis}, last error ${state.lastError}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SupabaseServer().start()
            System.setProperty("supabase.url", server.url)
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            server.stop()
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
