package com.dralelix.sdk.core;

/**
 * Provides access to resources within the SDK (e.g. drawables, strings).
 */
public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static final int ic_launcher = 2131165351;
    }

    public static final class string {
        private string() { }
        public static final int app_name = 2131755046;
    }

}
