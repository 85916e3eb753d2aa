package uz.blackstar.app;

public final class R {
  public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
  public static final class style  { public static final int AppTheme   = 0x7f030000; }
  // Bildirishnoma ovozlari
  public static final class raw   { public static final int skidka=0x7f040000; public static final int yangi=0x7f040001; }
}
