package kg.oppa.scan;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int oppa = 0x7f040028;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int backup = 0x7f0c0000;
        public static int paths = 0x7f0c0002;

        private xml() {
        }
    }
}
