/*
 * Stand-in for com.instacart.library.truetime.TrueTime (truetime-android, not served by the
 * registry). No NTP server can be reached from here, so the time is the machine's clock.
 */
package com.instacart.library.truetime;

import java.util.Date;

/**
 * The time source. There is nothing to sync, so initialize() returns at once.
 */
public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();

    public static TrueTime build() {
        return INSTANCE;
    }

    /**
     * No NTP server can be reached, so the host is not asked.
     */
    public TrueTime withNtpHost(final String ntpHost) {
        return this;
    }

    public void initialize() {
    }

    public static Date now() {
        // Never throws here; the library throws until initialize() has synced with a server.
        return new Date();
    }
}
