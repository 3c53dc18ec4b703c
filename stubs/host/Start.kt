// Stand-in for the device that hosts the app: it starts HomeActivity, the manifest's launcher, under Robolectric and
// does only the host's part (the device id, the FirebaseInitProvider that a device creates, the content-server stand-in on a
// loopback port with the pref contentServer pointed at it, the Realtime Database stand-in's data), then prints
// what the home screen shows. The README's start runs main(); tests share AppHost.
package com.welsabex.dessertrecipes.host

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.welsabex.dessertrecipes.HomeActivity
import com.welsabex.dessertrecipes.HtmlContentCleaner
import com.welsabex.dessertrecipes.stubs.ContentServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object AppHost {
    /** What a device does before the app's first activity: the providers of its manifest, here Firebase's. */
    fun boot(contentServer: ContentServer?, database: File = File("stubs/database.json"), deviceId: String = "a1b2c3d4e5f60718") {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        System.setProperty("firebase.database.json", database.absolutePath)
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.welsabex.dessertrecipes.firebaseinitprovider")
        if (contentServer != null) prefs().edit().putString("contentServer", contentServer.url).commit()
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)

    /** Runs the main looper until done() holds, as a device's would run while answers arrive. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeScreenHost {
    @Test
    fun start() {
        val server = ContentServer(File("stubs/server/recipes.json")).start()
        AppHost.boot(server)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        AppHost.idleUntil { home.itemHomeDataList.isNotEmpty() && home.itemHomeVideoFeedList.isNotEmpty() }
        println("Content server stand-in: ${server.url}")
        println("Banner: ${home.bannertitle}")
        println("Recommended: ${home.itemHomePersonalList.joinToString { clean(it.ptitle) }}")
        println("Home grid: ${home.itemHomeDataList.joinToString { if (it.source == "-") "[ad]" else clean(it.lang) }}")
        println("Stories: ${(home.itemHomeVideoFeedList + home.itemHomeKitchenStoriesList).joinToString { it.storytitle }}")
        server.stop()
    }

    private fun clean(html: String) = HtmlContentCleaner().htmlcontentclearer(html)
}

fun main() {
    val result = JUnitCore.runClasses(HomeScreenHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
