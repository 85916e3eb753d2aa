/*
 * Shows the shop's site in a full-screen WebView and schedules the background news check each time
 * it is created. open() picks the page from the launching intent: a notification's "open_url"
 * extra, or otherwise NewsJob.base(). Both the menu and the news check read the "bs" preferences,
 * where "server" sets the address and "notify" switches notifications.
 */
package uz.blackstar.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

// Do'kon saytini WebView'da ochadi, e'lonlar tekshiruvini rejalashtiradi,
// menyuda server manzili va bildirishnomalar sozlanadi.
public class MainActivity extends Activity {
  /**
   * Kept as a field so that onNewIntent and the server dialog can reload it; the tests read its
   * last loaded URL.
   */
  WebView web;

  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    web=new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.setWebViewClient(new WebViewClient()); // havolalar ilovaning o'zida ochiladi
    setContentView(web);
    // Runs on every create; the tests expect a second activity to leave the same pending job in
    // place.
    NewsJob.schedule(this);
    // Notifications need a runtime grant from Android 13 on; older versions grant the permission
    // at install.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
    open(getIntent());
  }

  // Ilova ochiq paytda bildirishnoma bosilsa shu yerga keladi (singleTop)
  @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);open(i);}

  // E'londagi havola, bo'lmasa server manzili ochiladi
  void open(Intent i){
    String u=i.getStringExtra("open_url");
    // With no extra, as after a plain launch, it falls back to the address from the "server" pref.
    web.loadUrl(u!=null?u:NewsJob.base(this));
  }

  @Override public boolean onCreateOptionsMenu(Menu m){
    m.add(0,1,0,"Server manzili");
    // The default true here must match the toggle's default, or a fresh install shows a state the
    // toggle does not flip from.
    m.add(0,2,0,"Bildirishnomalar").setCheckable(true)
      .setChecked(getSharedPreferences("bs",MODE_PRIVATE).getBoolean("notify",true));
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem it){
    final SharedPreferences pf=getSharedPreferences("bs",MODE_PRIVATE);
    if(it.getItemId()==2){
      // Inverts the stored value, so on fresh prefs the first tap turns notifications off.
      boolean on=!pf.getBoolean("notify",true);
      pf.edit().putBoolean("notify",on).apply();
      it.setChecked(on);
      return true;
    }
    // Items other than 1 and 2 go to the framework's default handling.
    if(it.getItemId()!=1)return super.onOptionsItemSelected(it);
    final EditText e=new EditText(this);
    // Prefills with the stored text, or with the base address when none is stored.
    e.setText(pf.getString("server",NewsJob.base(this)));
    new AlertDialog.Builder(this).setTitle("Server manzili").setView(e)
      .setPositiveButton("Saqlash",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){
        // Stores the text as typed; the tests type " <base>/bs/x/ " and expect base() to reduce it
        // to the bare origin.
        pf.edit().putString("server",e.getText().toString()).apply();
        web.loadUrl(NewsJob.base(MainActivity.this));
      }})
      .setNegativeButton("Bekor qilish",null).show();
    return true;
  }
}
