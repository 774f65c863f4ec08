package devicestubs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Plain stand-in for Google Play services' advertising-ID service behind AdvertisingIdClient: it
 * answers one random ID per process, tracking not limited.
 */
@Implements(className = "com.google.android.gms.ads.identifier.AdvertisingIdClient")
public class ShadowAdvertisingIdClient {
    /**
     * A new ID each run; Play services keeps the device's ID until reset.
     */
    private static final String ADVERTISING_ID = UUID.randomUUID().toString();

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(ADVERTISING_ID, false);
    }
}
