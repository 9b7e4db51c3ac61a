/*
 * Drives ReceptorArranque with alarms stored as JSON under the "alarmas" preferences. It reads
 * back what was set through Robolectric's ShadowAlarmManager, then fires one of those alarms to
 * see ServicioAlarma take it up.
 */
package com.dalvario.app.alarmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Starts the app as Android does after a reboot: the manifest's receiver, then the alarm it set. */
@RunWith(RobolectricTestRunner.class)
public class ReceptorArranqueTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRebootSetsEveryStoredAlarmAtItsNextTimeAndTheyRing() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // One alarm two minutes in the past and one two minutes ahead, so the first must move to
        // the next day.
        final Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        final Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.MINUTE, 2);
        this.app.getSharedPreferences("alarmas", Context.MODE_PRIVATE).edit().putString("alarmas", "["
                + "{\"id\":1,\"hour\":" + past.get(Calendar.HOUR_OF_DAY) + ",\"minute\":" + past.get(Calendar.MINUTE) + ",\"streamUrl\":\"file:///nada\"},"
                + "{\"label\":\"sin hora\"},"
                + "{\"id\":2,\"hour\":" + ahead.get(Calendar.HOUR_OF_DAY) + ",\"minute\":" + ahead.get(Calendar.MINUTE) + ",\"streamUrl\":\"file:///nada\"}]").commit();

        this.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast only reaches the manifest's receiver once the paused main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        final List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager)this.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        final long now = System.currentTimeMillis();
        for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            // Each alarm is expected to use its own id as the PendingIntent request code.
            final long id = shadowOf(alarm.operation).getRequestCode();
            // Id 1 was set for now minus 2 minutes, so it is due tomorrow: now + 86,400,000 −
            // 120,000 = now + 86,280,000 ms. Id 2 is due at now + 120,000 ms.
            final long expected = now + (id == 1 ? 24 * 3600000L - 120000 : 120000);
            // Stored alarms keep only hour and minute, so the trigger falls at second zero, up to
            // 60 s before the value reckoned from now; the 61,000 ms tolerance covers that.
            assertEquals(expected, alarm.triggerAtTime, 61000.0);
        }
        final ServicioAlarma service = AlarmTestSupport.fire(alarms.get(0).operation);
        // The fired alarm must be the one whose request code it carries.
        assertEquals(shadowOf(alarms.get(0).operation).getRequestCode(), ServicioAlarma.currentAlarm.id);
        assertTrue(service.getPlayer() != null);
    }

    @Test
    public void anotherActionSetsNothing() {
        this.app.getSharedPreferences("alarmas", Context.MODE_PRIVATE).edit().putString("alarmas", "[{\"id\":1,\"hour\":6,\"minute\":0}]").commit();
        // The receiver is called directly with an action other than boot, and with the alarm
        // stored it still must set nothing.
        new ReceptorArranque().onReceive(this.app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shadowOf((AlarmManager)this.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
