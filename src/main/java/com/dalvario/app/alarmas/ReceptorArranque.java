/*
 * Reschedules every stored alarm when one of five system broadcasts arrives: boot completed, this
 * app replaced, time set, time zone changed, or a change in exact-alarm permission. Any other
 * action does nothing.
 */
package com.dalvario.app.alarmas;

import alarmkit.Alarm;
import alarmkit.AlarmStore;

import alarmtools.AlarmScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import checks.NullChecks;

import collections.CollectionHelpers;

import java.util.Iterator;
import java.util.Set;

public final class ReceptorArranque extends BroadcastReceiver {
    public static final Set BOOT_ACTIONS;
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        NullChecks.checkParameter(context, "contexto");
        NullChecks.checkParameter(intent, "intent");
        if (ReceptorArranque.BOOT_ACTIONS.contains(intent.getAction())) {
            // Each alarm loaded from AlarmStore goes to AlarmScheduler.schedule in the order
            // returned; an empty store schedules nothing.
            final Iterator iterator = AlarmStore.loadAlarms(context).iterator();
            while (iterator.hasNext()) {
                AlarmScheduler.schedule(context, (Alarm)iterator.next());
            }
        }
    }
    
    static {
        BOOT_ACTIONS = CollectionHelpers.setOf(new String[] { "android.intent.action.BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED", "android.intent.action.TIME_SET", "android.intent.action.TIMEZONE_CHANGED", "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" });
    }
}
