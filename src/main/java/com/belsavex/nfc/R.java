package com.belsavex.nfc;

/**
 * Wrapper for all resources.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int icon=0x7f08007e;
    }

    public static final class string {
        private string() {}

        public static final int app_name=0x7f10001c;
    }
}
