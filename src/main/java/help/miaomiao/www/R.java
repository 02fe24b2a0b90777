package help.miaomiao.www;

public final class R {

    public static final class anim {
        public static int rotate_scan = 2130772016;

        private anim() {
        }
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int black = 2131034147;
        public static int bottom_nav_color = 2131034148;
        public static int button_text = 2131034157;
        public static int card_background = 2131034160;
        public static int divider = 2131034207;
        public static int nav_item_selected = 2131035039;
        public static int nav_item_unselected = 2131035040;
        public static int primary = 2131035043;
        public static int primary_dark = 2131035044;
        public static int primary_light = 2131035047;
        public static int surface = 2131035060;
        public static int text_primary = 2131035067;
        public static int text_secondary = 2131035068;
        public static int white = 2131035071;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099794;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int avatar_circle_bg = 2131165304;
        public static int cb_check_mark = 2131165315;
        public static int cb_checked = 2131165316;
        public static int cb_scan_checked = 2131165317;
        public static int cb_scan_selector = 2131165318;
        public static int cb_scan_unchecked = 2131165319;
        public static int cb_unchecked = 2131165320;
        public static int detection_badge_bg = 2131165326;
        public static int dot_separator = 2131165327;
        public static int health_badge_bg = 2131165328;
        public static int ic_back = 2131165330;
        public static int ic_cat_placeholder = 2131165337;
        public static int ic_launcher_background = 2131165343;
        public static int ic_launcher_foreground = 2131165344;
        public static int ic_magnifier = 2131165348;
        public static int ic_nav_nearby = 2131165354;
        public static int scan_photo_gradient = 2131165429;
        public static int source_badge_bg = 2131165430;

        private drawable() {
        }
    }

    public static final class id {
        public static int bottom_navigation = 2131230822;
        public static int btn_back = 2131230827;
        public static int btn_choose_photo = 2131230828;
        public static int btn_edit_location = 2131230829;
        public static int btn_file_upload = 2131230830;
        public static int btn_refresh_location = 2131230831;
        public static int btn_scan_photos = 2131230832;
        public static int btn_select_all = 2131230833;
        public static int btn_stop_scan = 2131230834;
        public static int btn_submit = 2131230835;
        public static int btn_take_photo = 2131230836;
        public static int btn_upload = 2131230837;
        public static int card_nearby_image = 2131230842;
        public static int card_root = 2131230843;
        public static int cb_select = 2131230845;
        public static int et_description = 2131230924;
        public static int iv_detail_image = 2131230977;
        public static int iv_magnifier = 2131230978;
        public static int iv_nearby_image = 2131230979;
        public static int iv_photo = 2131230980;
        public static int iv_record_thumb = 2131230981;
        public static int layout_bottom = 2131230986;
        public static int layout_confidence = 2131230987;
        public static int layout_desc = 2131230988;
        public static int layout_empty = 2131230989;
        public static int layout_health_badge = 2131230990;
        public static int layout_info = 2131230991;
        public static int layout_no_location = 2131230992;
        public static int layout_scanning = 2131230993;
        public static int mapFragment = 2131231005;
        public static int map_view = 2131231006;
        public static int nav_graph = 2131231066;
        public static int nav_host_fragment = 2131231067;
        public static int nearbyFragment = 2131231079;
        public static int profileFragment = 2131231129;
        public static int progress_loading = 2131231132;
        public static int progress_scan = 2131231133;
        public static int reportFragment = 2131231137;
        public static int rv_nearby = 2131231148;
        public static int rv_photos = 2131231149;
        public static int rv_records = 2131231150;
        public static int seekbar_health = 2131231171;
        public static int slider_distance = 2131231185;
        public static int switch_alert = 2131231217;
        public static int tv_alert_distance = 2131231268;
        public static int tv_date = 2131231269;
        public static int tv_detail_address = 2131231270;
        public static int tv_detail_confidence = 2131231271;
        public static int tv_detail_desc = 2131231272;
        public static int tv_detail_health_emoji = 2131231273;
        public static int tv_detail_health_label = 2131231274;
        public static int tv_detail_source = 2131231275;
        public static int tv_detail_time = 2131231276;
        public static int tv_detail_title = 2131231277;
        public static int tv_detection_status = 2131231278;
        public static int tv_empty = 2131231279;
        public static int tv_found_count = 2131231280;
        public static int tv_health = 2131231281;
        public static int tv_health_emoji = 2131231282;
        public static int tv_health_label = 2131231283;
        public static int tv_location = 2131231284;
        public static int tv_location_source = 2131231285;
        public static int tv_nearby_desc = 2131231286;
        public static int tv_nearby_distance = 2131231287;
        public static int tv_nearby_emoji = 2131231288;
        public static int tv_nearby_health = 2131231289;
        public static int tv_nearby_name = 2131231290;
        public static int tv_nearby_time = 2131231291;
        public static int tv_record_address = 2131231292;
        public static int tv_record_desc = 2131231293;
        public static int tv_record_time = 2131231294;
        public static int tv_record_title = 2131231295;
        public static int tv_scan_progress = 2131231296;
        public static int tv_selected_count = 2131231297;
        public static int tv_title = 2131231298;
        public static int tv_uploaded = 2131231299;
        public static int view_bottom_padding = 2131231307;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_record_detail = 2131427357;
        public static int activity_scan = 2131427358;
        public static int fragment_map = 2131427375;
        public static int fragment_nearby = 2131427376;
        public static int fragment_profile = 2131427377;
        public static int fragment_report = 2131427378;
        public static int item_nearby_cat = 2131427381;
        public static int item_record = 2131427382;
        public static int item_scan_photo = 2131427383;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int action_settings = 2131820571;
        public static int app_name = 2131820573;
        public static int map_loading = 2131820617;
        public static int map_my_location = 2131820618;
        public static int nav_map = 2131820709;
        public static int nav_nearby = 2131820710;
        public static int nav_profile = 2131820711;
        public static int nav_report = 2131820714;
        public static int notification_channel_desc = 2131820715;
        public static int notification_channel_name = 2131820716;
        public static int notification_content = 2131820717;
        public static int notification_service_content = 2131820718;
        public static int notification_service_title = 2131820719;
        public static int notification_title = 2131820720;
        public static int profile_alert_desc = 2131820726;
        public static int profile_alert_distance = 2131820727;
        public static int profile_alert_distance_value = 2131820728;
        public static int profile_alert_switch = 2131820729;
        public static int profile_my_records = 2131820730;
        public static int profile_no_records = 2131820731;
        public static int profile_title = 2131820732;
        public static int report_choose_photo = 2131820733;
        public static int report_description_hint = 2131820734;
        public static int report_file_upload = 2131820735;
        public static int report_location = 2131820736;
        public static int report_location_getting = 2131820737;
        public static int report_location_required = 2131820738;
        public static int report_submit = 2131820739;
        public static int report_submit_fail = 2131820740;
        public static int report_submit_success = 2131820741;
        public static int report_take_photo = 2131820742;
        public static int report_title = 2131820743;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_HelpMiaoMiao = 2131886168;
        public static int Theme_HelpMiaoMiao = 2131886700;
        public static int Widget_HelpMiaoMiao_Button = 2131886984;
        public static int Widget_HelpMiaoMiao_Card = 2131886985;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }

    private R() {
    }
}
