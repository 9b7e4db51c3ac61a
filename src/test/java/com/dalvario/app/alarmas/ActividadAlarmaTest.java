/*
 * Robolectric tests of the alarm screen. It shows the alarm from the "alarma" extra over the lock
 * screen, sends snooze and stop to ServicioAlarma, ignores back, and redraws on a new intent.
 * Without a usable extra it falls back to ServicioAlarma.currentAlarm or finishes.
 */
package com.dalvario.app.alarmas;

import static com.dalvario.app.alarmas.AlarmTestSupport.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmtools.AlarmJson;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActividadAlarmaTest {
    private static Intent screen(final String alarmJson) {
        return new Intent(RuntimeEnvironment.getApplication(), ActividadAlarma.class).putExtra("alarma", alarmJson);
    }

    /**
     * Collects the text of the root's TextViews, buttons included, skipping child 0; the
     * assertions compare this list.
     */
    private static List<String> texts(final ActividadAlarma activity) {
        final List<String> texts = new ArrayList<>();
        final ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
        final ViewGroup root = (ViewGroup)content.getChildAt(0);
        for (int i = 1; i < root.getChildCount(); ++i) {
            final View child = root.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView)child).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void showsTheAlarmOverTheLockScreenAndEachButtonSendsItsAction() {
        final ActivityController<ActividadAlarma> controller = Robolectric.buildActivity(ActividadAlarma.class, screen(alarm("\"subtitle\":\"Radio 3\""))).setup();
        final ActividadAlarma activity = controller.get();
        // The order is title, label, subtitle, then the two buttons; the subtitle line appears
        // only when the JSON has one.
        assertEquals("[Alarma, Despertar, Radio 3, Posponer 5 min, Apagar]", texts(activity).toString());
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        final ViewGroup root = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        // The last two children are the snooze and stop buttons, in that order.
        root.getChildAt(root.getChildCount() - 2).performClick();
        assertEquals(ServicioAlarma.ACTION_POSPONER, shadowOf(activity).getNextStartedService().getAction());
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(ServicioAlarma.ACTION_APAGAR, shadowOf(activity).getNextStartedService().getAction());

        // Back leaves the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A new intent replaces the shown alarm; with no subtitle, that line drops out of the
        // list.
        controller.newIntent(screen("{\"id\":8,\"hour\":7,\"minute\":0,\"label\":\"Siesta\"}"));
        assertEquals("[Alarma, Siesta, Posponer 5 min, Apagar]", texts(activity).toString());
    }

    @Test
    public void withoutAValidExtraItShowsTheRingingAlarmOrFinishes() throws Exception {
        // Static field the screen reads when its extra gives no valid alarm; each test sets it by
        // hand.
        ServicioAlarma.currentAlarm = AlarmJson.fromJson(new JSONObject(alarm("\"type\":\"radio\"")));
        // The extra is valid JSON but lacks the required id, so the ringing alarm is shown
        // instead.
        final ActividadAlarma fallback = Robolectric.buildActivity(ActividadAlarma.class, screen("{\"label\":\"sin id\"}")).setup().get();
        assertEquals("[Alarma, Despertar, Posponer 5 min, Apagar]", texts(fallback).toString());

        ServicioAlarma.currentAlarm = null;
        // With no ringing alarm, both unparseable text and a missing extra make the screen finish
        // at once.
        assertTrue(Robolectric.buildActivity(ActividadAlarma.class, screen("no es json")).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ActividadAlarma.class).setup().get().isFinishing());
    }
}
