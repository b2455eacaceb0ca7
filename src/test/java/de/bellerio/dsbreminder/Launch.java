package de.bellerio.dsbreminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and prints the texts of the screen it lands on:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // The main screen hands over to the first-run screen while no form is stored.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null)
            shown = Robolectric.buildActivity(activityClass(next), next).setup().get();
        System.out.println("== " + shown.getClass().getSimpleName());
        for (String text : Screen.texts(shown.getWindow().getDecorView()))
            System.out.println(text);
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }
}
