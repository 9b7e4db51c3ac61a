/*
 * Reads the alarm list that the Flutter screens keep in shared preferences and builds explicit
 * intents for ServicioAlarma. Both methods are static; the DataSetObservable base supplies
 * observer registration.
 */
package alarmkit;

import alarmtools.AlarmJson;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;

import com.dalvario.app.alarmas.ServicioAlarma;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stored alarms, and the observers told when the ringing alarm changes.
 */
public final class AlarmStore extends DataSetObservable {
    /**
     * Reads the JSON array that the Flutter screens keep under "alarmas"; an entry that does not
     * parse is left out.
     */
    public static List<Alarm> loadAlarms(final Context context) {
        final List<Alarm> alarms = new ArrayList<>();
        // The preference file and the key are both named "alarmas"; a missing key yields the empty
        // list.
        final String stored = context.getSharedPreferences("alarmas", Context.MODE_PRIVATE).getString("alarmas", null);
        if (stored == null) {
            // The caller always gets a fresh mutable ArrayList, which is empty on every failure.
            return alarms;
        }
        try {
            final JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); ++i) {
                try {
                    // Entries keep their stored order.
                    alarms.add(AlarmJson.fromJson(array.getJSONObject(i)));
                }
                catch (JSONException e) {
                    // This entry is skipped; the others are still read.
                }
            }
        }
        catch (JSONException e) {
            // A list that is no JSON array holds no alarms.
        }
        return alarms;
    }

    public static Intent intentFor(final Context context, final String action) {
        // The intent is explicit, so only ServicioAlarma receives it; the action string tells the
        // service which request this is.
        return new Intent(context, ServicioAlarma.class).setAction(action);
    }
}
