package com.ixtalio.rxappfocus;

public final class R {

    public static final class string {
        public static final int app_name = 2131886142;

        private string() {
        }
    }

    private R() {

    }
}
