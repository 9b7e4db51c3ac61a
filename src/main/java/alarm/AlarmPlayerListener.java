/*
 * Player listener that answers any playback error of the alarm stream by switching the service to
 * its built-in tone.
 */
package alarm;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.dalvario.app.alarmas.ServicioAlarma;

/**
 * A stream that fails to play is replaced by the built-in tone.
 */
public final class AlarmPlayerListener implements Player.Listener {
    public final ServicioAlarma service;

    public AlarmPlayerListener(final ServicioAlarma service) {
        this.service = service;
    }

    @Override
    public final void onPlayerError(final PlaybackException error) {
        // The error itself is not inspected; every kind of failure takes this same path.
        this.service.playAlarmTone();
    }
}
