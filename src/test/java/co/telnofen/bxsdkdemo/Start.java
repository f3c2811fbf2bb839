/*
 * Launches the app's launcher activity under Robolectric as Android's launcher would, optionally
 * adding url and gotoqq extras taken from JVM system properties. It then prints the last URL the
 * system WebView under the wrapper loaded, and whether each overlay view is shown. It asserts
 * nothing; its whole result is the printed output.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android's launcher does, under Robolectric; the README tells how. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An extra is added only when its property is set, so an unset property leaves the
        // activity's default.
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
        // Boolean.getBoolean is true only for the value "true", in any case; any other value puts
        // false.
        if (System.getProperty("gotoqq") != null) intent.putExtra("gotoqq", Boolean.getBoolean("gotoqq"));
        // The class comes from the launch intent's component, so this follows whatever the
        // manifest declares as the launcher.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("loaded: " + shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
        for (int id : new int[] {R.id.spin_kit, R.id.white, R.id.net_error}) {
            // isShown also requires every ancestor to be visible, unlike a check of the view's own
            // visibility alone.
            System.out.println(activity.getResources().getResourceEntryName(id) + (activity.findViewById(id).isShown() ? ": shows" : ": hidden"));
        }
    }
}
