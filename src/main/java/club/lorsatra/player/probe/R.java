package club.lorsatra.player.probe;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_account = 0x7f050051;
    public static int ic_back = 0x7f050052;
    public static int ic_cloud = 0x7f050053;
    public static int ic_folder = 0x7f050054;
    public static int ic_history = 0x7f050055;
    public static int ic_local = 0x7f050056;
    public static int launch_background = 0x7f050057;
    public static int pdz_mountain_hero = 0x7f050064;
    public static int r5_cast_scene = 0x7f050065;
    public static int r5_cloud_play = 0x7f050066;
    public static int r5_private_scene = 0x7f050067;
    public static int registered_mark = 0x7f050068;
    public static int registered_mark_mono = 0x7f050069;
    public static int v2_clear = 0x7f05006a;
    public static int v2_close = 0x7f05006b;
    public static int v2_device = 0x7f05006c;
    public static int v2_heart = 0x7f05006d;
    public static int v2_home = 0x7f05006e;
    public static int v2_info = 0x7f05006f;
    public static int v2_list = 0x7f050070;
    public static int v2_lock = 0x7f050071;
    public static int v2_play = 0x7f050072;
    public static int v2_plus = 0x7f050073;
    public static int v2_search = 0x7f050074;
    public static int v2_sliders = 0x7f050075;
    public static int v2_timer = 0x7f050076;

    private drawable() {}
  }

  public static final class string {
    public static int account_tab = 0x7f0c0000;
    public static int app_name = 0x7f0c0001;
    public static int back_home = 0x7f0c0002;
    public static int cloud_tab = 0x7f0c0003;
    public static int cloud_unavailable = 0x7f0c0004;
    public static int empty_history = 0x7f0c0005;
    public static int launch_line = 0x7f0c003a;
    public static int local_file = 0x7f0c003b;
    public static int local_hint = 0x7f0c003c;
    public static int local_playback = 0x7f0c003d;
    public static int local_reading = 0x7f0c003e;
    public static int local_tab = 0x7f0c003f;
    public static int media_error = 0x7f0c0040;
    public static int open_document = 0x7f0c0041;
    public static int recent = 0x7f0c0042;
    public static int surface_error = 0x7f0c0044;
    public static int switch_document = 0x7f0c0045;

    private string() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0d0020;
    public static int PlayerTheme = 0x7f0d0021;

    private style() {}
  }

  public static final class color {
    public static int canvas = 0x7f030002;
    public static int gold = 0x7f03000a;
    public static int ink = 0x7f03000b;
    public static int muted = 0x7f03000c;
    public static int panel = 0x7f03000f;

    private color() {}
  }

  public static final class id {
    public static int account_banner = 0x7f070021;
    public static int brand_header = 0x7f07002c;
    public static int cast_banner = 0x7f07002d;
    public static int home_banner = 0x7f07006a;

    private id() {}
  }

  public static final class mipmap {
    public static int player_launcher = 0x7f0a0000;

    private mipmap() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0f0000;

    private xml() {}
  }
}
