/*
 * Builds and posts high-priority notifications for new task assignments and for projects flagged
 * with the 24 percent delay warning. Both public methods format a title and body, then call post.
 * post makes sure the channel exists and shows the notification under an id derived from the task
 * or project id.
 */
package ir.velbebex.tracker.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import ir.velbebex.tracker.R

/**
 * Posts the app's Android notifications on its own channel.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "velbebex_alerts"

    // اعلان اقدام یا پروژه جدید برای کاربر واردشده
    fun triggerTaskNotification(
        context: Context,
        taskId: String,
        taskTitle: String,
        assigneeName: String,
        deadline: String,
        priority: String,
        senderName: String
    ) {
        // Hashing the task id gives a stable notification id, so a second post for the same task
        // replaces the first one rather than stacking.
        post(
            context,
            taskId.hashCode(),
            "اقدام جدید از $senderName: $taskTitle",
            "$assigneeName گرامی؛ «$taskTitle» ($taskId) با اولویت $priority به شما ارجاع شد. مهلت: $deadline"
        )
    }

    // هشدار گذشت ۲۴٪ زمان پروژه بدون ثبت پیشرفت
    fun trigger24PercentDelayAlert(
        context: Context,
        projectId: String,
        projectTitle: String,
        currentUserName: String,
        variancePercent: Int,
        daysElapsed: Int
    ) {
        post(
            context,
            projectId.hashCode(),
            "🚨 اخطار تأخیر ۲۴٪: $projectTitle",
            "$currentUserName گرامی؛ $daysElapsed روز ($variancePercent٪ زمان) از پروژه $projectId گذشته و پیشرفتی ثبت نشده است."
        )
    }

    private fun post(context: Context, id: Int, title: String, text: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8.0; creating one on every post does no harm, because
        // re-creating a channel with an existing id adds nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "اعلان‌های ولبکس ترکر", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.velbebex_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
