/*
 * Polls the configured server in the background for announcements newer than the stored
 * "news_last" id and posts one system notification per item. schedule registers the periodic job,
 * onStartJob hands the work to check on a worker thread, and check builds the address with base,
 * fetches JSON through get, and passes each item to show. show picks a channel and sound from the
 * title, may download a picture, and posts a notification that opens MainActivity. The "bs"
 * preferences hold the shared state: "server", "notify" and "news_last".
 */
package uz.blackstar.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

// Fonda serverdan yangi e'lonlarni tekshiradi va har biri uchun
// Android tizim bildirishnomasini chiqaradi.
public class NewsJob extends JobService {
  static final int JOB_ID = 77;
  static final String CH = "bsm_alerts";

  // Har 15 daqiqada tarmoq bor paytda ishlaydigan davriy ishni
  // JobScheduler orqali rejalashtiradi.
  static void schedule(Context c){
    JobScheduler s=(JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if(s==null)return;
    // Returning early when a job with this id is already pending leaves the existing periodic
    // schedule untouched.
    for(JobInfo j:s.getAllPendingJobs()) if(j.getId()==JOB_ID)return; // allaqachon rejalangan
    JobInfo j=new JobInfo.Builder(JOB_ID,new ComponentName(c,NewsJob.class))
      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
      .setPeriodic(15*60*1000L) // 15 daqiqa
      .setPersisted(true)
      .build();
    // Any failure from the scheduler is swallowed, so the job stays unscheduled until schedule is
    // called again.
    try{s.schedule(j);}catch(Exception ignored){}
  }

  @Override public boolean onStartJob(final JobParameters p){
    // tarmoqni fonda bajarish (asosiy oqimni band qilmaslik uchun)
    new Thread(new Runnable(){public void run(){
      check(NewsJob.this);
      jobFinished(p,false);
    }}).start();
    // Returning true tells the system the work continues on the thread; jobFinished with false
    // then ends this run without a retry.
    return true;
  }
  /**
   * Returning true asks the system to reschedule the job when it is stopped early.
   */
  @Override public boolean onStopJob(JobParameters p){return true;}

  // Server manzili: oxiridagi "/" belgilari va "/bs" dan keyingi qism olib tashlanadi
  static String base(Context c){
    SharedPreferences pf=c.getSharedPreferences("bs",MODE_PRIVATE);
    String s=pf.getString("server","https://shop.example").trim();
    while(s.endsWith("/"))s=s.substring(0,s.length()-1);
    int i=s.indexOf("/bs",s.indexOf("//")+2);
    if(i>0)s=s.substring(0,i);
    return s;
  }

  static byte[] get(String u)throws Exception{
    HttpURLConnection cn=(HttpURLConnection)new URL(u).openConnection();
    cn.setConnectTimeout(10000);cn.setReadTimeout(15000);
    // The whole response body is read into memory; an HTTP error status throws here and ends the
    // caller's try block.
    try{
    InputStream in=cn.getInputStream();
    ByteArrayOutputStream bo=new ByteArrayOutputStream();byte[] b=new byte[8192];int n;
    try{while((n=in.read(b))>0)bo.write(b,0,n);}finally{in.close();}
    return bo.toByteArray();
    }finally{cn.disconnect();}
  }

  // Oxirgi ko'rilgan e'londan keyingilarini olib, bildirishnoma chiqaradi
  // va "news_last" qiymatini yangilaydi.
  static void check(Context c){
    SharedPreferences pf=c.getSharedPreferences("bs",MODE_PRIVATE);
    // -1 means nothing seen yet, so the first request asks for after=-1.
    long last=pf.getLong("news_last",-1);
    try{
      String b=base(c);
      byte[] raw=get(b+"/bs/api/news?after="+last);
      JSONObject o=new JSONObject(new String(raw,"UTF-8"));
      JSONArray items=o.optJSONArray("items");
      // When "notify" is false, items are not shown but news_last still advances, so they are not
      // shown later either.
      if(items!=null&&pf.getBoolean("notify",true)){
        for(int i=0;i<items.length();i++)
          show(c,b,items.getJSONObject(i));
      }
      long serverLast=o.optLong("last",last);
      // With last=10, a server "last" of 15 stores 15, a missing "last" keeps 10, and 5 keeps 10.
      // Any exception above skips this, so the next run asks for the same range.
      pf.edit().putLong("news_last",Math.max(last,serverLast)).apply();
    }catch(Exception ignored){}
  }

  static void show(Context c,String b,JSONObject o){
    NotificationManager nm=(NotificationManager)c.getSystemService(NOTIFICATION_SERVICE);
    if(nm==null)return;

    String t=o.optString("title","");
    String cat="";
    // "Skidka" is tested first, so a title holding both words uses the skidka channel and sound.
    if(t.contains("Skidka"))cat="skidka";
    else if(t.contains("Yangi tovar"))cat="yangi";
    String ch=cat.isEmpty()?CH:("bsm_"+cat+"2");

    Uri snd;
    if(cat.isEmpty())snd=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    else snd=Uri.parse("android.resource://"+c.getPackageName()+"/"+
      (cat.equals("skidka")?R.raw.skidka:R.raw.yangi));

    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
      nm.deleteNotificationChannel("news");nm.deleteNotificationChannel("bsm_skidka");nm.deleteNotificationChannel("bsm_yangi");
      String name=cat.equals("skidka")?"Skidka (ovozli)":
                  cat.equals("yangi")?"Yangi tovarlar (ovozli)":"E'lonlar";
      NotificationChannel nc=new NotificationChannel(ch,name,NotificationManager.IMPORTANCE_HIGH);
      nc.enableVibration(true);nc.setVibrationPattern(new long[]{0,300,200,300});
      nc.enableLights(true);
      nc.setSound(snd,new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      nm.createNotificationChannel(nc);
    }

    String title=o.optString("title","BSM — Black Star Market");
    // Falls back when the title is empty or holds the text "null".
    if(title.isEmpty()||"null".equals(title))title="BSM — Black Star Market";
    String text=o.optString("text","");
    String urlStr=o.optString("url",b);
    // Bildirishnoma bosilganda e'londagi havola ilovada ochiladi
    Intent i=new Intent(c,MainActivity.class);
    i.putExtra("open_url",urlStr);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Without an item id, the clock gives one, e.g. 1234567 ms gives 34567. A distinct request
    // code keeps FLAG_UPDATE_CURRENT from overwriting another notification's open_url.
    int id=(int)o.optLong("id",System.currentTimeMillis()%100000);
    PendingIntent pi=PendingIntent.getActivity(c,id,i,
      PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder nb=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)?new Notification.Builder(c,ch):new Notification.Builder(c);
    nb.setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true)
      .setContentIntent(pi)
      .setSubText("BSM")
      .setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
      .setPriority(Notification.PRIORITY_HIGH)
      .setSound(snd)
      .setCategory(Notification.CATEGORY_PROMO);
    // Rasmi bo'lsa, bildirishnomada katta rasm bo'lib chiqsin
    String photo=o.optString("photo","");
    Bitmap bmp=null;
    // Only server-relative paths are fetched, e.g. "/img/a.jpg" becomes base + "/img/a.jpg".
    if(photo.startsWith("/")){
      try{
        byte[] d=get(b+photo);
        // Bytes that fail to decode give null, which falls back to the text style below.
        bmp=BitmapFactory.decodeByteArray(d,0,d.length);
      }catch(Exception ig){}
    }
    if(bmp!=null){
      nb.setLargeIcon(bmp).setStyle(new Notification.BigPictureStyle()
        .bigPicture(bmp).setBigContentTitle(title).setSummaryText(text));
    }else{
      nb.setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(text));
    }
    // The notification id is the request code plus 1000.
    nm.notify(id+1000,nb.build());
  }
}
