/*
 * Robolectric shadow of android.os.SystemClock whose sleep really sleeps, as on a phone. Under
 * Robolectric's own shadow sleep returns at once, so the library's keepalive and NFC handler
 * threads would spin. Registered for all tests in robolectric.properties.
 */
package standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Sleeps via Thread.sleep, so an interrupt ends the wait early, unlike Android's
 * SystemClock.sleep, which still waits the full time.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
