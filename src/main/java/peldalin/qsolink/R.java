package peldalin.qsolink;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static int bundled_libs = 0x7f030000;
        public static int load_local_libs = 0x7f030002;
        public static int qt_libs = 0x7f030003;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_mic_tx = 0x7f08005d;
        public static int ic_radio_idle = 0x7f08005e;
        public static int ic_speaker_rx = 0x7f08005f;
        public static int screen_splach = 0x7f08006d;
        public static int widget_glass_reflection = 0x7f080071;
        public static int widget_item = 0x7f080072;
        public static int widget_ptt_bg = 0x7f080073;
        public static int widget_ptt_tx_bg = 0x7f080077;
        public static int widget_round_bg = 0x7f080074;
        public static int widget_selection_overlay = 0x7f080075;
        public static int widget_shape = 0x7f080076;
    }
    public static final class id {
        private id() {}
        public static int header = 0x7f09009e;
        public static int item_text = 0x7f0900af;
        public static int slot_machine_area = 0x7f0900fb;
        public static int widget_callsign = 0x7f09013c;
        public static int widget_network_list = 0x7f09013d;
        public static int widget_ptt_button = 0x7f09013e;
        public static int widget_status_led = 0x7f09013f;
        public static int widget_tg = 0x7f090140;
    }
    public static final class layout {
        private layout() {}
        public static int qsolink_widget = 0x7f0c002e;
        public static int widget_item = 0x7f0c0033;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_monochrome = 0x7f0d0003;
    }
    public static final class string {
        private string() {}
        public static int accessibility_description = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int bundle_local_qt_libs = 0x7f0e001e;
        public static int fatal_error_msg = 0x7f0e0027;
        public static int system_libs_prefix = 0x7f0e002a;
        public static int use_local_qt_libs = 0x7f0e002b;
    }
    public static final class style {
        private style() {}
        public static int NormalTheme = 0x7f0f00a1;
    }
    public static final class xml {
        private xml() {}
        public static int accessibility_config = 0x7f110000;
        public static int automotive_app_desc = 0x7f110001;
        public static int qtprovider_paths = 0x7f110002;
        public static int widget_info = 0x7f110003;
    }
}
