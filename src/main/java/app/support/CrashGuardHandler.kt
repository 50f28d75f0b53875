/*
 * Schedules an app relaunch after an uncaught exception unless the app has crashed too often, then
 * always passes the exception on. The crash count and the time of the window's first crash are
 * kept in shared preferences, so they survive the process dying.
 */
package app.support

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import com.aldaza.knowtowin.know_to_win.MainActivity

/**
 * Guardia contra el uncaught exception handler por defecto.
 * Si la app cae 3 veces en 10 minutos, se rinde para no entrar en bucle de renacimiento.
 */
class CrashGuardHandler(
    private val activity: MainActivity,
    val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(t: Thread, e: Throwable) {
        try {
            val ctx: Context = activity
            val prefs = ctx.applicationContext.getSharedPreferences("crash_guard", Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            var firstCrashAt = prefs.getLong("first_at", 0L)
            var crashCount = prefs.getInt("count", 0)

            // The window starts at its first crash and does not slide. Crashes at 0, 5 and 9
            // minutes give counts 1, 2 and 3. A crash at 11 minutes is more than 600000 ms after
            // the first, so the count resets to 1. A stored 0 means no crash has been recorded.
            if (firstCrashAt == 0L || now - firstCrashAt > 600_000L) {
                firstCrashAt = now
                crashCount = 1
            } else {
                crashCount++
            }

            // commit writes before it returns, unlike apply, so the count is stored before the
            // process ends.
            val saved = prefs.edit()
                .putLong("first_at", firstCrashAt)
                .putInt("count", crashCount)
                .commit()

            // Returning here skips the relaunch, but the finally block still forwards the
            // exception.
            if (!saved) {
                return
            }
            // Only the first and second crash in a window schedule a relaunch; from the third on,
            // only the previous handling runs.
            if (crashCount <= 2) {
                val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (intent != null) {
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                    // request code, so one relaunch at most is queued.
                    val pendingIntent = PendingIntent.getActivity(
                        ctx.applicationContext, 42, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The relaunch is left to the system alarm 1.5 s ahead, since this process is
                    // about to end.
                    alarmManager.set(
                        AlarmManager.RTC,
                        System.currentTimeMillis() + 1500,
                        pendingIntent
                    )
                }
            }
        } catch (guardError: Throwable) {
            // los fallos de la guardia se ignoran; se sigue con el manejador previo
        } finally {
            // This runs on every path, including guard failures and the early return.
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e)
            } else {
                Process.killProcess(Process.myPid())
                System.exit(10)
            }
        }
    }
}
