package com.valdanex.driftfull;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int colorPrimary = 2131099698;
    public static int colorPrimaryDark = 2131099699;
    public static int iconBackground = 2131099721;
    public static int notification_icon_color = 2131099736;
    public static int splashscreen_background = 2131099752;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131230838;
    public static int notification_icon = 2131230849;
    public static int rn_edit_text_material = 2131230860;
    public static int splashscreen_logo = 2131230861;
  }

  public static final class integer {
    private integer() {
    }

    public static int react_native_dev_server_port = 2131361797;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_foreground = 2131623937;
    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {
    }

    public static int __node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131689472;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131755037;
    public static int gcm_defaultSenderId = 2131755120;
    public static int google_api_key = 2131755124;
    public static int google_app_id = 2131755125;
    public static int google_crash_reporting_api_key = 2131755126;
    public static int google_storage_bucket = 2131755127;
    public static int project_id = 2131755151;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131820551;
    public static int ResetEditText = 2131820726;
    public static int Theme_App_SplashScreen = 2131820812;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 2131951621;
  }
}
