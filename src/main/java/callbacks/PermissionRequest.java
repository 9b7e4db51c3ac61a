/*
 * MainActivityTest expects callback to be non-null while waiting and null after the answer.
 */
package callbacks;

/**
 * A pending permission request; callback is held until it is answered.
 */
public final class PermissionRequest {
    public PermissionCallback callback;
}
