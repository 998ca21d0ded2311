/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which CordovaInterface.getActivity() returns.
 * The real class needs appcompat's resources and those of the libraries it depends on merged, with an
 * R class for each, which this build has no tool for. Every method Cordova calls on it is Activity's.
 */
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity alone, without AppCompatActivity's own methods.
 */
public class AppCompatActivity extends Activity {
}
