/*
 * Builds the app's launcher activity, or the class named by the activity property in this package,
 * on a device with Play services. It then walks the window's view tree and prints each WebView's
 * last loaded URL and each TextView's text. AsyncTask work runs inline, so pages delivered through
 * the page property do their background work before printing goes on.
 */
package com.veltevio.apppod.mmcard.popeyes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part: starts the app's launcher activity (or -Dactivity=Tab4Activity) on a device with Play
 * services, delivers -Dpage=<address> as a finished page to its WebView, and prints what its screen shows.
 * Run: mvn -q test -Dtest=Start [-Dactivity=...] [-Dpage=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConsumerActivityTest.installPlayServices();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            // The name is joined to this class's package, so the property takes a simple class
            // name such as Tab4Activity.
            intent = new Intent(context, Class.forName(getClass().getPackage().getName() + "." + name));
        }
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth first, a parent before its children. The URL is printed before the page property
     * is delivered, so it shows what setup loaded, and the page goes to every WebView found.
     */
    private static void print(View view) {
        if (view instanceof WebView) {
            WebView webview = (WebView) view;
            System.out.println("WebView: " + shadowOf(webview).getLastLoadedUrl());
            String page = System.getProperty("page", "");
            if (!page.isEmpty()) {
                System.out.println("Page finished: " + page);
                ConsumerActivityTest.pageFinished(webview, page);
            }
        } else if (view instanceof TextView) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        // A WebView is also a ViewGroup, so views placed inside it, such as a notice TextView, are
        // printed too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
