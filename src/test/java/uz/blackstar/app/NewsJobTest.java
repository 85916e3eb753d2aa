/*
 * Tests the app against a local HTTP server that each test points to through the "server" pref.
 * Each test sets the mutable body and status, then calls run() to start the job and wait for it.
 * It checks the notifications, the stored "news_last" value and the exact request paths recorded
 * in asked. Activity tests check which URL the WebView loaded last.
 */
package uz.blackstar.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The shop's server is a local HttpServer, pointed at by the "server" pref.
@RunWith(RobolectricTestRunner.class)
public class NewsJobTest {
  Context c = RuntimeEnvironment.getApplication();
  SharedPreferences pf = c.getSharedPreferences("bs", Context.MODE_PRIVATE);
  /**
   * Written on the server's handler thread and read by the test thread, hence a concurrent list.
   */
  List<String> asked = new CopyOnWriteArrayList<>();
  HttpServer srv;
  String base, body;
  /**
   * Read on each request, so changing it between runs changes the next response's code.
   */
  int status = 200;
  byte[] png;

  @Before public void up() throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // A real 4x4 PNG is served at /p.png, so an item with a photo can be decoded into a big
    // picture.
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
    png = o.toByteArray();
    // Port 0 binds a free port; base is built from the actual port afterwards.
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/", x -> {
      asked.add(x.getRequestURI().toString());
      // Only /p.png gets the image; every other path gets the current body, so body must be set
      // before any request.
      byte[] b = x.getRequestURI().getPath().equals("/p.png") ? png : body.getBytes("UTF-8");
      x.sendResponseHeaders(status, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    srv.start();
    base = "http://127.0.0.1:" + srv.getAddress().getPort();
    // The "/bs/" path is added so the tests can check that requests keep it, as in /bs/api/news.
    pf.edit().putString("server", base + "/bs/").commit();
  }

  @After public void down() { srv.stop(0); }

  // Starts NewsJob as the system does and waits until it calls jobFinished.
  static void run() throws Exception {
    NewsJob j = Robolectric.setupService(NewsJob.class);
    // True means the work goes on after return, so completion is seen only through jobFinished.
    assertTrue(j.onStartJob(null));
    // Polls at most 1000 times 10 ms, about ten seconds, and then returns without failing, leaving
    // the later asserts to fail.
    for (int i = 0; i < 1000 && !shadowOf(j).getIsJobFinished(); i++) Thread.sleep(10);
  }

  static NotificationManager nm() {
    return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  }

  static String loaded(ActivityController<MainActivity> a) {
    return shadowOf(a.get().web).getLastLoadedUrl();
  }

  String sound(String ch) {
    // The channel sound is a URI whose last segment is a resource id; it is resolved to a name
    // such as "uz.blackstar.app:raw/skidka".
    return c.getResources().getResourceName(Integer.parseInt(nm().getNotificationChannel(ch).getSound().getLastPathSegment()));
  }

  @Test public void startSchedulesOnceAndLoadsBase() {
    ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
    JobScheduler s = c.getSystemService(JobScheduler.class);
    JobInfo j = s.getPendingJob(NewsJob.JOB_ID);
    assertEquals(15 * 60 * 1000L, j.getIntervalMillis());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, j.getNetworkType());
    assertTrue(j.isPersisted());
    Robolectric.buildActivity(MainActivity.class).setup();
    assertSame(j, s.getPendingJob(NewsJob.JOB_ID));
    assertEquals(base, loaded(a));
    pf.edit().putString("server", "https://bsm.test/bs/").commit();
    // Expects base() to drop the trailing path and slash from the stored server.
    assertEquals("https://bsm.test", NewsJob.base(c));
  }

  @Test public void checkPostsNewItemsAndKeepsHighestLast() throws Exception {
    body = "{\"items\":[{\"id\":1,\"title\":\"a\"},{\"id\":2,\"title\":\"b\"}],\"last\":9}";
    run();
    assertEquals(2, shadowOf(nm()).getAllNotifications().size());
    // Expects "last" from the reply to be stored, not the highest item id.
    assertEquals(9, pf.getLong("news_last", 0));
    body = "{\"items\":[],\"last\":5}";
    run();
    // A lower "last" of 5 must not replace 9, so the next request still asks after=9.
    assertEquals(9, pf.getLong("news_last", 0));
    pf.edit().putBoolean("notify", false).commit();
    body = "{\"items\":[{\"id\":3}],\"last\":12}";
    run();
    // With "notify" off, no new notification is posted, yet "last" 12 is still stored.
    assertEquals(2, shadowOf(nm()).getAllNotifications().size());
    assertEquals(12, pf.getLong("news_last", 0));
    status = 500;
    body = "{\"last\":20}";
    run();
    // A 500 reply leaves "news_last" at 12 even though its body has "last" 20.
    assertEquals(12, pf.getLong("news_last", 0));
    // The first run has no stored value and asks after=-1; later runs ask after the stored value.
    assertEquals(Arrays.asList("/bs/api/news?after=-1", "/bs/api/news?after=9",
        "/bs/api/news?after=9", "/bs/api/news?after=12"), asked);
  }

  @Test public void titleChoosesChannelSoundAndStyle() throws Exception {
    body = "{\"items\":[{\"id\":1,\"title\":\"Skidka! Yangi tovar\",\"photo\":\"/p.png\"},"
        + "{\"id\":2,\"title\":\"Yangi tovar\"},{\"id\":3,\"title\":\"\"}],\"last\":3}";
    run();
    // Item id 1 is looked up under notification id 1001, so the test expects 1000 plus the item
    // id.
    Notification n = shadowOf(nm()).getNotification(1001);
    assertEquals("bsm_skidka2", n.getChannelId());
    assertEquals("uz.blackstar.app:raw/skidka", sound("bsm_skidka2"));
    assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    n = shadowOf(nm()).getNotification(1002);
    assertEquals("bsm_yangi2", n.getChannelId());
    assertEquals("uz.blackstar.app:raw/yangi", sound("bsm_yangi2"));
    assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
    // An empty title gets the default channel NewsJob.CH and a fixed default title.
    n = shadowOf(nm()).getNotification(1003);
    assertEquals(NewsJob.CH, n.getChannelId());
    assertEquals("BSM — Black Star Market", n.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void tapOpensItemUrlOrBase() throws Exception {
    body = "{\"items\":[{\"id\":1,\"url\":\"http://shop.test/bs/1\"},{\"id\":2}],\"last\":2}";
    run();
    Intent i = shadowOf(shadowOf(nm()).getNotification(1001).contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, i).setup();
    assertEquals("http://shop.test/bs/1", loaded(a));
    // Item 2 has no url, so after the new intent the WebView loads the base.
    a.newIntent(shadowOf(shadowOf(nm()).getNotification(1002).contentIntent).getSavedIntent());
    assertEquals(base, loaded(a));
  }

  @Test public void menuSavesServerAndFlipsNotify() throws Exception {
    pf.edit().putString("server", "http://127.0.0.1:1").commit();
    ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(a.get()).clickMenuItem(1);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(d).getView()).setText(" " + base + "/bs/x/ ");
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets the main looper run any queued work before the loaded URL is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(base, loaded(a));
    body = "{}";
    run();
    // Expects the request path to be "/bs/api/news" even though "/bs/x/" was typed.
    assertEquals(Arrays.asList("/bs/api/news?after=-1"), asked);
    shadowOf(a.get()).clickMenuItem(2);
    assertFalse(pf.getBoolean("notify", true));
  }
}
