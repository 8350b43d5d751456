package com.brarovex.speaker.ble;

public final class R {
    private R() {

    }

    public static final class string {
        public final static int app_name = 2131820574;

        private string() {

        }
    }
}
