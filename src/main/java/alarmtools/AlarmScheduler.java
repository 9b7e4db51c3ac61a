/*
 * Sets a system alarm for an Alarm. schedule computes the next trigger time, pendingIntent wraps
 * the alarm for ServicioAlarma, and the AlarmManager receives it as an alarm clock, or as an
 * inexact wake-up when exact-alarm permission is missing. Scheduling the same id again replaces
 * the earlier alarm.
 */
package alarmtools;

import alarmkit.Alarm;
import alarmkit.AlarmStore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalvario.app.MainActivity;
import com.dalvario.app.alarmas.ServicioAlarma;

import java.util.Calendar;

public final class AlarmScheduler {
    public static AlarmManager alarmManager(final Context context) {
        return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Starts ServicioAlarma ringing the alarm, which travels as JSON in the "alarma" extra.
     */
    public static PendingIntent pendingIntent(final Context context, final int requestCode, final Alarm alarm) {
        final Intent intent = AlarmStore.intentFor(context, ServicioAlarma.ACTION_SONAR).putExtra("alarma", alarm.toJson().toString());
        // FLAG_IMMUTABLE is required on Android 12+, and FLAG_UPDATE_CURRENT swaps in the new
        // extra when a PendingIntent with this request code already exists.
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, a service started from the background must run as a foreground
            // service, which getForegroundService allows.
            return PendingIntent.getForegroundService(context, requestCode, intent, flags);
        }
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Sets the alarm for its next hour:minute in local time, later today or else tomorrow, the
     * way ServicioAlarma sets a snooze.
     */
    public static void schedule(final Context context, final Alarm alarm) {
        final Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, alarm.hour);
        next.set(Calendar.MINUTE, alarm.minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: at 07:00, an alarm for 06:30 has already passed today, so it moves to 06:30
        // tomorrow; an alarm set for exactly now also moves a day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        final long triggerAt = next.getTimeInMillis();
        // The alarm id is the request code, which keeps the PendingIntents of different alarms
        // apart.
        final PendingIntent alarmIntent = pendingIntent(context, alarm.id, alarm);
        final AlarmManager alarmManager = alarmManager(context);
        // Without the exact-alarm permission on Android 12+ an inexact while-idle alarm is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
        }
        else {
            // showIntent opens MainActivity from the alarm-clock info; it carries no per-alarm
            // data, so every alarm shares request code 0.
            final PendingIntent showIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, showIntent), alarmIntent);
        }
    }
}
