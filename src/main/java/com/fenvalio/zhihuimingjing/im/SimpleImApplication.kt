/*
 * Counts started activities across the whole process so that the companion's isAppInForeground can
 * answer without an activity reference. It also replays the saved vendor push setup on each
 * process start. onCreate stores the instance first, so the check reports false until the
 * application exists.
 */
package com.fenvalio.zhihuimingjing.im

import android.app.Activity
import android.app.Application
import android.os.Bundle

class SimpleImApplication : Application() {
    /**
     * Goes up on start and down on stop, so any value above zero means some activity is started.
     */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Started activities are counted so a silent post can tell whether the app is in front.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // Runs after the counter is registered. StartTest relies on this replay to bring back a
        // stored vendor token after restart.
        VendorPushInitializer.initializeSavedConfiguration(this)
    }

    companion object {
        private var instance: SimpleImApplication? = null

        fun isAppInForeground(): Boolean = (instance?.startedActivities ?: 0) > 0
    }
}
