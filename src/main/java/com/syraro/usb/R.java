package com.syraro.usb;

// Aapt resource IDs.

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int accent_blue = 2131034137;

    public static int accent_blue_light = 2131034138;

    public static int amber_bg = 2131034141;

    public static int amber_text = 2131034142;

    public static int bg_card = 2131034149;

    public static int bg_window = 2131034150;

    public static int border_card = 2131034151;

    public static int green_bg = 2131034212;

    public static int green_border = 2131034213;

    public static int green_text = 2131034214;

    public static int primary = 2131034870;

    public static int primary_dark = 2131034871;

    public static int red_bg = 2131034880;

    public static int red_button = 2131034881;

    public static int red_text = 2131034882;

    public static int text_muted = 2131034895;

    public static int text_primary = 2131034896;

    public static int text_secondary = 2131034897;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_logo = 2131165303;

    public static int card_bg = 2131165314;

    public static int circle_power_off = 2131165315;

    public static int circle_power_on = 2131165316;

    public static int ic_vpn_power = 2131165340;

    public static int pill_amber_bg = 2131165413;

    public static int pill_blue_bg = 2131165414;

    public static int pill_blue_light_bg = 2131165415;

    public static int pill_green_bg = 2131165416;
  }

  public static final class id {
    private id() {}

    public static int btn_clear_log = 2131230818;

    public static int btn_copy_ip = 2131230819;

    public static int btn_create_network = 2131230820;

    public static int btn_join_network = 2131230821;

    public static int btn_leave_room = 2131230822;

    public static int btn_refresh_networks = 2131230823;

    public static int btn_refresh_usb = 2131230824;

    public static int btn_server_connect = 2131230825;

    public static int btn_server_remove = 2131230826;

    public static int btn_share_device = 2131230827;

    public static int btn_tab_local = 2131230828;

    public static int btn_tab_vpn = 2131230829;

    public static int btn_vpn_power = 2131230830;

    public static int iv_power_icon = 2131230961;

    public static int layout_empty_networks = 2131230966;

    public static int layout_members_container = 2131230967;

    public static int layout_room_actions = 2131230968;

    public static int layout_room_header = 2131230969;

    public static int layout_tab_local = 2131230970;

    public static int layout_tab_vpn = 2131230971;

    public static int room_divider = 2131231104;

    public static int rv_local_devices = 2131231107;

    public static int rv_network_rooms = 2131231108;

    public static int sv_log = 2131231170;

    public static int tv_device_details = 2131231217;

    public static int tv_device_icon = 2131231218;

    public static int tv_device_name = 2131231219;

    public static int tv_header_vpn_badge = 2131231220;

    public static int tv_local_ip = 2131231221;

    public static int tv_logs = 2131231222;

    public static int tv_member_dot = 2131231223;

    public static int tv_member_ip = 2131231224;

    public static int tv_member_name = 2131231225;

    public static int tv_member_ping = 2131231226;

    public static int tv_no_usb = 2131231227;

    public static int tv_room_arrow = 2131231228;

    public static int tv_room_badge = 2131231229;

    public static int tv_room_name = 2131231230;

    public static int tv_server_address = 2131231231;

    public static int tv_server_ping = 2131231232;

    public static int tv_share_status = 2131231233;

    public static int tv_vpn_device_name = 2131231234;

    public static int tv_vpn_status_label = 2131231235;

    public static int tv_vpn_virtual_ip = 2131231236;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int item_network_member = 2131427375;

    public static int item_network_room = 2131427376;

    public static int item_remote_server = 2131427377;

    public static int item_usb_device = 2131427378;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int tagline = 2131689639;
  }

  public static final class style {
    private style() {}

    public static int Theme_Syraro = 2131755633;
  }
}
