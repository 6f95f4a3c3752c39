package eg.aroma.smartcontrol;

public final class R {
    public static final class drawable {
        public static int aroma_logo = 0x7f010000;

        private drawable() {}
    }

    public static final class layout {
        public static int dialog_time_wheels = 0x7f030000;

        private layout() {}
    }

    public static final class id {
        public static int time_wheels = 0x7f020000;

        private id() {}
    }

    public static final class string {
        public static int brand_website = 0x7f040000;
        public static int brand_wordmark = 0x7f040001;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;

        private xml() {}
    }

    private R() {}
}
