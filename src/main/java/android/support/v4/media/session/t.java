package android.support.v4.media.session;

/**
 * A pending permission request; n holds its callback until it is answered.
 */
public final class t {
    public Object n;
}
