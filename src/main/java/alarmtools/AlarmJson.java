/*
 * Parses an Alarm from a JSON object, the reverse of Alarm.toJson.
 */
package alarmtools;

import alarmkit.Alarm;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlarmJson {
    /**
     * id, hour and minute are required and throw when absent; the other fields have defaults.
     */
    public static Alarm fromJson(final JSONObject json) throws JSONException {
        // Example: {"id":8,"hour":7,"minute":0,"label":"Siesta"} gives volume 100, fadeIn false,
        // fadeMinutes 1, type "radio", and null subtitle and URLs.
        return new Alarm(json.getInt("id"), json.getInt("hour"), json.getInt("minute"), json.optString("label", ""), json.optString("subtitle", null), json.optInt("volume", 100), json.optBoolean("fadeIn", false), json.optInt("fadeMinutes", 1), json.optString("type", "radio"), json.optString("streamUrl", null), json.optString("feedUrl", null), json.optString("episodeUrl", null));
    }
}
