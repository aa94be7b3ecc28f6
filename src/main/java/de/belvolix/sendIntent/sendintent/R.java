package de.belvolix.sendIntent.sendintent;

/**
 * Helper class used to refer to resources
 */
public final class R {
    private R() {}

    public static final class string {
        public static int my_string = 0x7f0d003c;

        private string() {}
    }

    public static final class layout {
        public static int bridge_layout_main = 0x7f0b001e;

        private layout() {}
    }

    public static final class id {
        public static int webview = 0x7f0800c9;

        private id() {}
    }
}
