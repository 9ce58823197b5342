package io.weldaria.connect.utils

import android.app.ActivityManager
import android.content.Context

/** Whether the app still has a task of its own with an activity in it. */
fun isAppRunning(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return activityManager.appTasks.any { it.taskInfo.numActivities > 0 }
}
