package ink.kuke.chat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_monochrome = 0x7f06005b;
    public static int ic_notification = 0x7f06005c;
    public static int kc_logo_mark_light_48 = 0x7f060061;
    public static int kc_logo_mark_light_64 = 0x7f060062;
    public static int kc_logo_mark_light_96 = 0x7f060063;
    public static int kc_logo_mark_dark_48 = 0x7f06005e;
    public static int kc_logo_mark_dark_64 = 0x7f06005f;
    public static int kc_logo_mark_dark_96 = 0x7f060060;

    private drawable() {}
  }

  public static final class color {
    public static int kc_accent     = 0x7f04000c;
    public static int kc_list       = 0x7f04000d;

    public static int ic_launcher_background = 0x7f04000b;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_foreground = 0x7f0b0001;
    public static int ic_launcher_round = 0x7f0b0002;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_KukeChat = 0x7f0e0036;
    public static int Theme_KukeChat_Starting = 0x7f0e0038;
    public static int Theme_KukeChat_Player = 0x7f0e0037;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;
    public static int shortcuts = 0x7f100001;

    private xml() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d0001;

    public static int share_label = 0x7f0d0082;

    private string() {}
  }
}
