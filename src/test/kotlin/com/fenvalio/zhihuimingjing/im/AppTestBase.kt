/*
 * Shared Robolectric fixture. launch builds MainActivity through setup so its Flutter engine and
 * channels exist, and then push, toDart and messenger stand in for Dart on the "simple_im/push"
 * channel. Other helpers fake the device maker and installed packages, restart the application
 * over the same saved data, read the posted notifications and poll until a condition holds. launch
 * must run before anything that touches messenger, because activity is lateinit.
 */
package com.fenvalio.zhihuimingjing.im

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The shared setup: Robolectric boots SimpleImApplication; tests start MainActivity and play Dart. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    protected lateinit var activity: ActivityController<MainActivity>

    @Before
    fun grantNotifications() {
        // Runs before each test so that notifications can post. A test can deny the permission
        // again to check what happens when it is refused.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    protected fun launch(intent: Intent? = null) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    protected val messenger get() = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    protected fun push(method: String, arguments: Any? = null) = messenger.send("simple_im/push", method, arguments)

    /** The calls the app made toward Dart, once the main thread has run what was posted to it. */
    protected fun toDart(method: String): List<Any?> {
        // Work posted to the main thread, such as token refresh notices, only reaches the
        // messenger once the main looper has run.
        ShadowLooper.idleMainLooper()
        return messenger.invokedTowardDart.filter { it.second.method == method }.map { it.second.arguments }
    }

    protected fun device(manufacturer: String, vararg installed: String) {
        ShadowBuild.setManufacturer(manufacturer)
        // Each vararg is a package name registered as installed, which makes a ROM's or a
        // service's package look present.
        installed.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
    }

    /** A new process start over the same saved data, as Android does it. */
    protected fun restart() {
        // The fresh application object gets the old base context, so its onCreate reads the same
        // shared preferences as the first one.
        val restarted = SimpleImApplication()
        ReflectionHelpers.callInstanceMethod<Any>(
            restarted,
            "attachBaseContext",
            ReflectionHelpers.ClassParameter.from(android.content.Context::class.java, app.baseContext),
        )
        restarted.onCreate()
    }

    protected fun notifications(): List<Notification> = notificationManager.activeNotifications.map { it.notification }

    protected fun eventually(condition: () -> Boolean) {
        // Polls every 20 ms for up to 5 s and idles the main looper each round so that posted
        // callbacks run. Past the deadline, check throws.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /**
     * Example: vendorConfig("xiaomi", "app_id" to "id") gives {enabled: true, vendors: {xiaomi:
     * {enabled: true, app_id: "id"}}}.
     */
    protected fun vendorConfig(vendor: String, vararg entries: Pair<String, Any?>) =
        mapOf("enabled" to true, "vendors" to mapOf(vendor to mapOf("enabled" to true, *entries)))

    companion object {
        val xiaomi = arrayOf("app_id" to "id", "app_key" to "key", "package_name" to "com.fenvalio.zhihuimingjing.im")
        val firebase = arrayOf(
            "api_key" to "key",
            "application_id" to "1:2:android:3",
            "project_id" to "project",
            "sender_id" to "2",
        )
    }
}
