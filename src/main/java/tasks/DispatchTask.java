/*
 * Runnable that carries one piece of work chosen by kind, with target cast to whatever that kind
 * needs; only kind 10, the fade-in, is handled.
 */
package tasks;

import alarmkit.Alarm;

import androidx.media3.exoplayer.ExoPlayer;

import com.dalvario.app.alarmas.ServicioAlarma;

/**
 * 10: one fade-in step; the player takes the alarm's fade volume, again every second until it is 1.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 10: {
                final ServicioAlarma service = (ServicioAlarma)this.target;
                final Alarm alarm = service.getAlarm();
                final ExoPlayer player = service.getPlayer();
                // A missing alarm or player ends the fade loop, because nothing reposts this task.
                if (alarm == null || player == null) {
                    return;
                }
                final float volume = service.computeFadeVolume(alarm);
                player.setVolume(volume);
                if (volume < 1.0f) {
                    // The same instance reposts itself on the main handler, so the fade takes one
                    // step per second until the volume reaches 1.
                    service.getMainHandler().postDelayed(this, 1000L);
                }
                break;
            }
        }
    }
}
