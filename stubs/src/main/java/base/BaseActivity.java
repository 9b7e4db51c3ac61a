// Stand-in for Flutter's host activity (FlutterActivity): a plain Activity. The Dart screens
// that the real one shows are not in this repository.
package base;

import android.app.Activity;

/**
 * Empty; FlutterActivity instead runs a Flutter engine.
 */
public class BaseActivity extends Activity {
}
