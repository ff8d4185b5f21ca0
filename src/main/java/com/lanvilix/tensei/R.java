package com.lanvilix.tensei;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int purple_200 = 0x7f0603e2;

    public static int purple_500 = 0x7f0603e3;

    public static int purple_700 = 0x7f0603e4;

    public static int teal_200 = 0x7f0603f1;

    public static int teal_700 = 0x7f0603f2;

    public static int white = 0x7f0603f7;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_icon_bow = 0x7f080105;

    public static int ic_icon_bow_bg = 0x7f080106;

    public static int ic_icon_bow_fg = 0x7f080107;

    public static int ic_icon_default = 0x7f080108;

    public static int ic_icon_default_bg = 0x7f080109;

    public static int ic_icon_default_fg = 0x7f08010a;

    public static int ic_icon_wob = 0x7f08010b;

    public static int ic_icon_wob_bg = 0x7f08010c;

    public static int ic_icon_wob_fg = 0x7f08010d;

    public static int ic_launcher_background = 0x7f08010f;

    public static int ic_launcher_foreground = 0x7f080110;

    public static int ic_refresh = 0x7f080119;

    public static int widget_item_bg = 0x7f0801a4;

    public static int widget_preview = 0x7f0801a5;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_bow = 0x7f0f0001;

    public static int ic_launcher_default = 0x7f0f0002;

    public static int ic_launcher_foreground = 0x7f0f0003;

    public static int ic_launcher_round = 0x7f0f0004;

    public static int ic_launcher_wob = 0x7f0f0005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001e;

    public static int widget_airing_schedule_description = 0x7f120157;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_Launch = 0x7f1302fc;

    public static int Theme_MyApplication = 0x7f1303bc;
  }

  public static final class xml {
    private xml() {}

    public static int airing_schedule_widget_info = 0x7f150000;

    public static int backup_rules = 0x7f150001;

    public static int data_extraction_rules = 0x7f150002;

    public static int file_paths = 0x7f150003;
  }
}
