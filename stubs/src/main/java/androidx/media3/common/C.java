// Stand-in for androidx.media3 (not served by the registries here): the constants ServicioAlarma uses.
package androidx.media3.common;

public final class C {
    public static final int WAKE_MODE_NETWORK = 2;
    public static final int AUDIO_CONTENT_TYPE_MUSIC = 2;
    public static final int USAGE_ALARM = 4;
}
