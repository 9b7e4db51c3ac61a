/*
 * Immutable settings of one alarm. toJson writes the same keys that AlarmJson.fromJson reads, so
 * an alarm passes through the stored list and the intent extra unchanged, except that defaults are
 * filled in for absent fields.
 */
package alarmkit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One alarm, as the Flutter screens store it and as the "alarma" extra carries it.
 */
public final class Alarm {
    public final int id;
    public final int hour;
    public final int minute;
    public final String label;
    public final String subtitle;
    /**
     * Defaults to 100 when the JSON lacks it.
     */
    public final int volume;
    public final boolean fadeIn;
    /**
     * Defaults to 1 when absent; fadeIn defaults to false.
     */
    public final int fadeMinutes;
    /**
     * Defaults to "radio" when absent.
     */
    public final String type;
    /**
     * streamUrl, feedUrl and episodeUrl are null when absent from the JSON.
     */
    public final String streamUrl;
    public final String feedUrl;
    public final String episodeUrl;

    public Alarm(final int id, final int hour, final int minute, final String label, final String subtitle, final int volume, final boolean fadeIn, final int fadeMinutes, final String type, final String streamUrl, final String feedUrl, final String episodeUrl) {
        this.id = id;
        this.hour = hour;
        this.minute = minute;
        this.label = label;
        this.subtitle = subtitle;
        this.volume = volume;
        this.fadeIn = fadeIn;
        this.fadeMinutes = fadeMinutes;
        this.type = type;
        this.streamUrl = streamUrl;
        this.feedUrl = feedUrl;
        this.episodeUrl = episodeUrl;
    }

    // Null strings are left out, so fromJson reads them back as absent.
    public final JSONObject toJson() {
        try {
            // Keys must match AlarmJson.fromJson: a renamed required key makes the entry
            // unreadable, and a renamed optional key falls back to its default.
            return new JSONObject().put("id", this.id).put("hour", this.hour).put("minute", this.minute).put("label", this.label).put("subtitle", this.subtitle).put("volume", this.volume).put("fadeIn", this.fadeIn).put("fadeMinutes", this.fadeMinutes).put("type", this.type).put("streamUrl", this.streamUrl).put("feedUrl", this.feedUrl).put("episodeUrl", this.episodeUrl);
        }
        catch (JSONException e) {
            // put throws only for a null key or a non-finite number, and there are none here.
            throw new IllegalStateException(e);
        }
    }
}
