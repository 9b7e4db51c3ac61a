/*
 * Runnable that the alarm service schedules for two delayed checks, chosen by kind. It holds no
 * state of its own: it reads the service's player and calls back into the service.
 */
package alarm;

import androidx.media3.exoplayer.ExoPlayer;

import com.dalvario.app.alarmas.ServicioAlarma;

/**
 * 0: the tone when the stream is not playing 15 s after the start; 1: the alarm stops after 30 min.
 */
public final class AlarmTask implements Runnable {
    public final ServicioAlarma service;
    public final int kind;

    public AlarmTask(final ServicioAlarma service, final int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final ExoPlayer player = this.service.getPlayer();
                // A missing player counts as not playing, so the tone also starts when no player
                // exists yet.
                if (player == null || !player.isPlaying()) {
                    this.service.playAlarmTone();
                }
                break;
            }
            default: {
                // Every kind other than 0 lands here, not only 1.
                this.service.stopAlarm(false);
                break;
            }
        }
    }
}
