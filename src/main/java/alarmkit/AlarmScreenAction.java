/*
 * Runs one alarm-screen action chosen by kind. Snooze and stop go to ServicioAlarma as intents
 * built by AlarmStore.intentFor, and any other kind finishes the activity. As an AlarmListener,
 * only kind 0 reacts.
 */
package alarmkit;

import alarm.AlarmListener;

import com.dalvario.app.alarmas.ActividadAlarma;
import com.dalvario.app.alarmas.ServicioAlarma;

import function.Action;

/**
 * What the alarm screen does: 0 closes it when the alarm stops, 1 snoozes, 2 stops the alarm.
 */
public final class AlarmScreenAction implements Action, AlarmListener {
    public final ActividadAlarma activity;
    public final int kind;

    public AlarmScreenAction(final ActividadAlarma activity, final int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                // The service is started with an action only and no alarm extra.
                this.activity.startService(AlarmStore.intentFor(this.activity, ServicioAlarma.ACTION_POSPONER));
                break;
            }
            case 2: {
                this.activity.startService(AlarmStore.intentFor(this.activity, ServicioAlarma.ACTION_APAGAR));
                break;
            }
            default: {
                // Any kind other than 1 and 2 finishes the screen, not only 0.
                this.activity.finish();
                break;
            }
        }
    }

    @Override
    public final void onStopped() {
        // Kinds 1 and 2 ignore the stop, so a button's action never closes the screen by itself.
        if (this.kind == 0) {
            this.run();
        }
    }
}
