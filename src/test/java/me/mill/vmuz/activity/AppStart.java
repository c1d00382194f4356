/*
 * Runs the app from the manifest rather than from a named class: the LAUNCHER activity is found
 * through the package manager, so the manifest decides which screen starts. The server, the app,
 * pumpUntil, rows and titles all come from HostTestBase.
 */
package me.mill.vmuz.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (README), not a test: launches the manifest's LAUNCHER activity under Robolectric
 * with the VK stand-in server running, and prints what the screen shows.
 */
public class AppStart extends HostTestBase {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws if no activity in the package declares the LAUNCHER category.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Reads the screen only after MainActivity has cleared _applyLaunchOptions.
        pumpUntil(() -> !activity._applyLaunchOptions);

        System.out.println("VK stand-in server: " + server.address());
        System.out.println("Screen: " + launcherClass.getName() + ", title \"" + activity.getTitle() + "\"");
        Menu menu = activity._optionsMenu;
        // The menu may be null if the options menu was never created. The loop then prints no Menu
        // lines, and hidden items are skipped.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                System.out.println("Menu: " + item.getTitle());
        }
        System.out.println("Rows: " + titles(activity));
    }
}
