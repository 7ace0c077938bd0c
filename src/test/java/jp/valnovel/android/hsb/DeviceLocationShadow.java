/*
 * Replaces LocationManager's GpsStatus listener bookkeeping with one that accepts listeners
 * whenever the app's target SDK is R or lower. Add and remove both check the target first. Above R
 * they defer to the stock shadow; otherwise they keep listeners in a local ordered set, which
 * getGpsStatusListeners copies out. All three methods synchronize on the shadow instance.
 */
package jp.valnovel.android.hsb;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * A device's GpsStatus listeners: Android refuses them only to an app that targets above R (30),
 * while Robolectric's shadow refuses them on any SDK above 30, whatever the target. The fire
 * tool's test takes it with @Config(shadows = ...).
 */
@Implements(LocationManager.class)
public class DeviceLocationShadow extends ShadowLocationManager {
    /**
     * Insertion order is kept, and a listener added twice is held once.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

    private static boolean targetAllowsGpsStatus() {
        // A target of 30 keeps listeners here; a target of 31 hands them to the stock shadow.
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!targetAllowsGpsStatus()) {
            return super.addGpsStatusListener(listener);
        }
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (!targetAllowsGpsStatus()) {
            super.removeGpsStatusListener(listener);
        }
        // Runs in both branches, so a listener leaves the local set even when the stock shadow
        // handled the call.
        gpsStatusListeners.remove(listener);
    }

    @Override
    public synchronized List<GpsStatus.Listener> getGpsStatusListeners() {
        // A copy, so a caller iterating over it is unaffected by later adds or removes.
        return new ArrayList<>(gpsStatusListeners);
    }
}
