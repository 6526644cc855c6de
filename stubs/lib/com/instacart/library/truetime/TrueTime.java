// Stand-in for the TrueTime library (NTP-synced clock). Nothing initialises it here, so it stays
// uninitialised: isInitialized() is false and now() throws, and callers use the device clock.
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTime {

    public static boolean isInitialized() {
        // Always false here, since nothing can initialise this stub, whereas the real clock
        // reports true once initialised.
        return false;
    }

    public static Date now() {
        throw new IllegalStateException("TrueTime clock is not initialised");
    }
}
