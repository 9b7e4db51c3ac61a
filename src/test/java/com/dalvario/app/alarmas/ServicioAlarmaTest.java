/*
 * Runs ServicioAlarma under Robolectric, with the main looper paused so that idleFor moves the
 * clock through its timers: the 15-second fallback to the tone, the fade-in and the 30-minute
 * stop. The tests start it through AlarmTestSupport or fire a scheduled PendingIntent. They then
 * check its foreground notification and channel, the alarm stream volume, the player and the
 * shared currentAlarm. Switching off and snoozing are reached by calling onStartCommand again with
 * the action intents from AlarmStore.
 */
package com.dalvario.app.alarmas;

import static com.dalvario.app.alarmas.AlarmTestSupport.alarm;
import static com.dalvario.app.alarmas.AlarmTestSupport.fire;
import static com.dalvario.app.alarmas.AlarmTestSupport.playing;
import static com.dalvario.app.alarmas.AlarmTestSupport.start;
import static com.dalvario.app.alarmas.AlarmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmkit.AlarmStore;

import alarmtools.AlarmJson;
import alarmtools.AlarmScheduler;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media3.common.Player;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServicioAlarmaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's audio service keeps the volumes set here, so the tests can read back what the
     * service changed.
     */
    private final AudioManager audio = (AudioManager)this.app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Advances the paused main looper's clock by the duration, running every task posted for that
     * span.
     */
    private static void idleFor(final Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void ringsTheStreamOfAnAlarmFiredByTheAlarmManager() throws Exception {
        try (AlarmTestSupport.Server server = new AlarmTestSupport.Server("/live.m3u8", "200 #EXTM3U")) {
            final String json = alarm("\"volume\":60,\"streamUrl\":\"" + server.url("/live.m3u8") + "\"");
            // The PendingIntent is built as AlarmScheduler builds it, with request code 7, and
            // fire delivers it as the AlarmManager would.
            final ServicioAlarma service = fire(AlarmScheduler.pendingIntent(this.app, 7, AlarmJson.fromJson(new JSONObject(json))));

            // The service must have gone to the foreground with notification id 4242 as a
            // media-playback service.
            assertEquals(4242, shadowOf(service).getLastForegroundNotificationId());
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
            final Notification notification = shadowOf(service).getLastForegroundNotification();
            // The title is expected to carry the time as HH:mm and the text the label "Despertar",
            // which the snooze test also reads from currentAlarm.
            assertEquals("Alarma · 06:30", notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Despertar", notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Posponer 5 min", notification.actions[0].title);
            assertEquals("Apagar", notification.actions[1].title);
            // The full-screen intent must open ActividadAlarma, so the alarm screen can show over
            // the lock screen.
            assertEquals(ActividadAlarma.class.getName(), shadowOf(notification.fullScreenIntent).getSavedIntent().getComponent().getClassName());
            final NotificationChannel channel = this.app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            // The channel must make no sound of its own, since the player makes the sound, and it
            // must be high importance and public on the lock screen.
            assertNull(channel.getSound());
            assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());

            final int max = this.audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // Volume 60 means 60 % of the alarm stream's maximum, rounded: with a maximum of 7
            // this would be round(4.2) = 4.
            assertEquals(Math.round(0.6 * max), this.audio.getStreamVolume(AudioManager.STREAM_ALARM));
            assertEquals(7, ServicioAlarma.currentAlarm.id);

            waitFor(() -> service.getPlayer().isPlaying());
            assertTrue(service.getPlayer().isPlaying());
            // A ".m3u8" URL is expected to be given the HLS MIME type.
            assertEquals("application/x-mpegURL", service.getPlayer().getCurrentMediaItem().localConfiguration.mimeType);
            // Exactly one request reaches the server, and it carries the DalvaRio/1.0 User-Agent.
            assertEquals("[/live.m3u8 DalvaRio/1.0]", server.requests.toString());
            // A stream that plays is kept when the 15-second fallback comes.
            idleFor(Duration.ofSeconds(15));
            assertEquals(server.url("/live.m3u8"), playing(service));
        }
    }

    @Test
    public void aPlayerErrorPlaysTheLoopedTone() throws Exception {
        // The server serves no paths, so "/gone" fails; the player error must turn into the tone,
        // repeated by REPEAT_MODE_ONE.
        try (AlarmTestSupport.Server server = new AlarmTestSupport.Server()) {
            final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"streamUrl\":\"" + server.url("/gone") + "\""));
            waitFor(() -> service.getPlayer().isPlaying());
            assertTrue(service.getPlayer().isPlaying());
            assertTrue(playing(service).endsWith("/alarma_tono.wav"));
            assertEquals(Player.REPEAT_MODE_ONE, service.getPlayer().getRepeatMode());
        }
    }

    @Test
    public void theToneComesAt15sWhenTheStreamIsSilentAndTheAlarmStopsAt30min() throws Exception {
        // A server that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The connection opens but no byte ever arrives, so no player error comes to switch to
            // the tone early.
            final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"streamUrl\":\"http://127.0.0.1:" + silent.getLocalPort() + "/radio\""));
            // At 14 s the stream is still the item, and one more second reaches the 15 s fallback
            // that replaces it with the tone.
            idleFor(Duration.ofSeconds(14));
            assertTrue(playing(service).endsWith("/radio"));
            idleFor(Duration.ofSeconds(1));
            assertTrue(playing(service).endsWith("/alarma_tono.wav"));

            // Thirty more minutes pass the cap, after which the service must clear currentAlarm,
            // drop its player and stop itself.
            idleFor(Duration.ofMinutes(30));
            assertNull(ServicioAlarma.currentAlarm);
            assertNull(service.getPlayer());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void theFadeInRisesFromNearSilenceToFullOverFadeMinutes() {
        final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"fadeIn\":true,\"fadeMinutes\":2,\"streamUrl\":\"file:///nada\""));
        // The asserted points fit a steady rise in decibels: 0.0056 is about 0.075², so with
        // fadeMinutes 2 each minute multiplies the volume by about 13.3 (0.075 / 0.0056), ending
        // at exactly 1.0.
        assertEquals(0.0056f, service.getPlayer().getVolume(), 0.0001f);
        idleFor(Duration.ofMinutes(1));
        assertEquals(0.075f, service.getPlayer().getVolume(), 0.001f);
        idleFor(Duration.ofMinutes(1));
        assertEquals(1.0f, service.getPlayer().getVolume(), 0.0f);
    }

    @Test
    public void aBadExtraStillNotifiesAndThenStops() {
        // The extra is cut short and is no valid JSON, yet the service must still post its
        // notification before leaving the foreground and stopping.
        final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, "{\"hour\":6");
        assertEquals(4242, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void apagarReleasesTheAlarmAndRestoresTheUsersVolume() throws Exception {
        // A user volume of 3 is set first, so the test can see it raised to the maximum while
        // ringing and restored by ACTION_APAGAR.
        this.audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        final AtomicInteger changes = new AtomicInteger();
        // The observer counts onChanged calls on alarmStateHolder; two are expected across ringing
        // and switching off.
        ServicioAlarma.alarmStateHolder.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"streamUrl\":\"file:///nada\""));
        assertEquals(this.audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), this.audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The alarm screen is built from the notification's full-screen intent, so the test can
        // check that switching off finishes it.
        final ActividadAlarma screen = Robolectric.buildActivity(ActividadAlarma.class, shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent()).setup().get();

        // Calling onStartCommand directly with startId 2 delivers the action as a second start of
        // the running service would.
        service.onStartCommand(AlarmStore.intentFor(this.app, ServicioAlarma.ACTION_APAGAR), 0, 2);
        assertEquals(3, this.audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The saved volume must be cleared from "alarma_volumen" once it has been restored.
        assertFalse(this.app.getSharedPreferences("alarma_volumen", Context.MODE_PRIVATE).contains("previo"));
        assertTrue(shadowOf(this.audio).getLastAbandonedAudioFocusRequest() != null);
        assertNull(service.getPlayer());
        assertNull(ServicioAlarma.currentAlarm);
        assertEquals(2, changes.get());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Switching off must leave no snooze or other alarm scheduled.
        assertTrue(shadowOf((AlarmManager)this.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void posponerRingsTheSameAlarmAgainInFiveMinutesWithOrWithoutExactAlarms() throws Exception {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager)this.app.getSystemService(Context.ALARM_SERVICE));
        // The snooze must work whether or not the app may schedule exact alarms, so both cases run
        // in turn.
        for (final boolean exact : new boolean[] { true, false }) {
            ShadowAlarmManager.setCanScheduleExactAlarms(exact);
            final ServicioAlarma service = start(ServicioAlarma.ACTION_SONAR, alarm("\"streamUrl\":\"file:///nada\""));
            final long now = System.currentTimeMillis();
            service.onStartCommand(AlarmStore.intentFor(this.app, ServicioAlarma.ACTION_POSPONER), 0, 2);
            assertTrue(shadowOf(service).isStoppedBySelf());

            final ShadowAlarmManager.ScheduledAlarm snooze = alarms.getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, snooze.type);
            // 300,000 ms is five minutes after the snooze, with one second of tolerance for the
            // time the call takes.
            assertEquals(now + 300000, snooze.triggerAtTime, 1000.0);
            // A show intent is expected only when exact alarms are allowed.
            assertEquals(exact, snooze.showIntent != null);
            assertEquals(100007, shadowOf(snooze.operation).getRequestCode());
            // Firing the snooze must ring the same alarm again, shown by its label.
            fire(snooze.operation);
            assertEquals("Despertar", ServicioAlarma.currentAlarm.label);
        }
    }

    @Test
    public void otherActionsStopOnlyAnIdleService() {
        // An unknown action with no alarm extra must stop the idle service at once.
        final ServicioAlarma idle = start("otra", null);
        assertTrue(shadowOf(idle).isStoppedBySelf());
        final ServicioAlarma ringing = start(ServicioAlarma.ACTION_SONAR, alarm("\"streamUrl\":\"file:///nada\""));
        // A null intent reaching a ringing service must leave it running.
        ringing.onStartCommand(null, 0, 2);
        assertFalse(shadowOf(ringing).isStoppedBySelf());
    }
}
