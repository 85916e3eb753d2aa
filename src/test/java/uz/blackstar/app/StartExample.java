/*
 * Runs the app once against a live server given by the "server" system property, then prints each
 * posted notification's channel, title, text, style and sound. It also prints the stored
 * "news_last" value and opens the first notification to show which URL the WebView loads.
 */
package uz.blackstar.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The host's part, Robolectric standing for Android (not run by mvn test):
// mvn -B test -Dtest=StartExample -Dserver=http://127.0.0.1:8000/bs/
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test public void start() throws Exception {
    SharedPreferences pf = RuntimeEnvironment.getApplication().getSharedPreferences("bs", Context.MODE_PRIVATE);
    // The property sets the address the activity loads and the job then queries.
    pf.edit().putString("server", System.getProperty("server")).commit();
    ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
    // Reuses the test helper, which waits up to about ten seconds for the job to finish.
    NewsJobTest.run();
    List<Notification> all = shadowOf(NewsJobTest.nm()).getAllNotifications();
    for (Notification n : all)
      System.out.println(n.getChannelId() + " | " + n.extras.get(Notification.EXTRA_TITLE) + " | "
          + n.extras.get(Notification.EXTRA_TEXT) + " | " + n.extras.get(Notification.EXTRA_TEMPLATE) + " | " + n.sound);
    System.out.println("news_last=" + pf.getLong("news_last", -1));
    // Needs at least one notification, or get(0) throws.
    a.newIntent(shadowOf(all.get(0).contentIntent).getSavedIntent());
    System.out.println("opened " + NewsJobTest.loaded(a));
  }
}
