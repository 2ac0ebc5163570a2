package poker.vanillapoker.mobile;

/** Wrapper class for application resources. */
public final class R {
    private R() {}

    /** Array resources */
    public static final class array {
        public static int bundled_libs=0x7f010000;
        public static int load_local_libs=0x7f010001;
        public static int qt_libs=0x7f010002;
        public static int qt_sources=0x7f010003;

        private array() {}
    }

    /** Drawable resources */
    public static final class drawable {
        public static int icon=0x7f050006;
        public static int logo=0x7f050007;
        public static int small_notification_icon=0x7f050015;
        public static int splashscreen=0x7f050016;

        private drawable() {}
    }

    /** Plain string resources */
    public static final class string {
        public static int af_dev_key=0x7f090000;
        public static int bundle_local_qt_libs=0x7f090002;
        public static int fatal_error_msg=0x7f09000a;
        public static int static_init_classes=0x7f09000b;
        public static int use_local_qt_libs=0x7f09000d;

        private string() {}
    }

    /** Style resources */
    public static final class style {
        public static int AppTheme=0x7f0a0000;

        private style() {}
    }

    /** XML resources */
    public static final class xml {
        public static int filepaths=0x7f0c0000;
        public static int network_security_config=0x7f0c0001;
        public static int qtprovider_paths=0x7f0c0002;

        private xml() {}
    }
}
