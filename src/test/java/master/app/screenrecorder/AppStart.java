package master.app.screenrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import master.app.screenrecorder.service.ScreenService;
import master.app.screenrecorder.ui.MainActivity;

/**
 * The app's start, hosted by Robolectric (not one of the tests): the application comes from the manifest,
 * MainActivity is launched as the launcher does, the service it asks for is started as the system would, and
 * what the first screen shows is printed.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent service = Shadows.shadowOf(activity).getNextStartedService();
        Robolectric.buildService(ScreenService.class, service).create().startCommand(0, 1);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        System.out.println("== Main screen ==");
        print(activity.findViewById(R.id.main_page_content_view), "");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("== Notification ==");
            print(notification.contentView.apply(activity.getApplicationContext(), null), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
