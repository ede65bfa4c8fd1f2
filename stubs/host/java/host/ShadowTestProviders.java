// Stand-in for the phone's location service (LocationManager), not rebuilt here: it keeps the test
// providers that Robolectric's ShadowLocationManager lacks, and does no more than a phone does.
package host;

import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/** LocationManager with test providers; the public addTestProvider still checks its values. */
@Implements(LocationManager.class)
public class ShadowTestProviders extends ShadowLocationManager {
    /** The names of the test providers added. */
    private final Set<String> testProviders = new HashSet<>();

    /** Refused, as a phone of the app's minimum SDK does, unless mock locations are allowed. */
    @Implementation
    protected void addTestProvider(String provider,
            android.location.provider.ProviderProperties properties, Set<String> tags) {
        if (!"1".equals(Settings.Secure.getString(RuntimeEnvironment.getApplication()
                .getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION)))
            throw new SecurityException("Requires ACCESS_MOCK_LOCATION secure setting");
        // Only the name is kept and the properties and tags are ignored, while the real
        // LocationManager sets the provider up with them.
        testProviders.add(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        check(provider);
        setProviderEnabled(provider, enabled);
    }

    /** Hands a copy of a complete location to the provider's listeners and last location. */
    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        check(provider);
        if (!location.isComplete())
            throw new IllegalArgumentException("incomplete location object, missing timestamp or accuracy?");
        simulateLocation(provider, new Location(location));
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        check(provider);
        testProviders.remove(provider);
        removeProvider(provider);
    }

    private void check(String provider) {
        if (!testProviders.contains(provider))
            throw new IllegalArgumentException("provider " + provider + " is not a test provider");
    }
}
