/*
 * Reads the most recent cached location fix from the device's enabled providers, without asking
 * for new updates. Both public entry points first require fine or coarse location permission, then
 * get the LocationManager and call resolveBestLocationInner. That method queries each enabled
 * provider and keeps the fix with the latest timestamp via newer. getLastKnownLocation reports
 * every failure as null, while getLastKnownLocationJson turns each failure into its own error code
 * and a found fix into a JSON object.
 */
package com.fenvatro.jzsx.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

/**
 * Best-effort last known location from the enabled location providers.
 */
public final class LocationHelper {

    private static final String TAG = "LocationHelper";

    private LocationHelper() {
    }

    /**
     * @return newest last fix from the enabled providers, or null if permission denied or unavailable
     */
    @Nullable
    public static Location getLastKnownLocation(@Nullable Context context) {
        if (context == null) {
            return null;
        }
        // Either permission is enough to go on; fineGranted is passed along because only fine
        // permission lets the GPS provider be queried.
        boolean fineGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fineGranted && !coarseGranted) {
            return null;
        }
        return resolveBestLocation(context, fineGranted);
    }

    /**
     * JSON payload:
     * success: {@code {"latitude", "longitude", "accuracy"(m), "provider", "time"(ms), "speedAccuracyMps"}}
     * fail: {@code {"error":"..."}}
     */
    public static String getLastKnownLocationJson(Context context) {
        // Each failure returns {"error":code} with a distinct code, so a caller can tell a bad
        // context, missing permission, missing service, a SecurityException and an absent fix
        // apart.
        if (context == null) {
            return errorJson("invalid_context");
        }
        boolean fineGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fineGranted && !coarseGranted) {
            return errorJson("no_permission");
        }
        // This repeats resolveBestLocation inline rather than calling it, because that method
        // collapses the missing service and the SecurityException into one null.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return errorJson("no_location_service");
        }
        Location location;
        try {
            location = resolveBestLocationInner(context, fineGranted, lm);
        } catch (SecurityException e) {
            Log.e(TAG, "getLastKnownLocation", e);
            return errorJson("security_exception");
        }
        if (location == null) {
            return errorJson("no_last_location");
        }
        JSONObject o = new JSONObject();
        o.put("latitude", location.getLatitude());
        o.put("longitude", location.getLongitude());
        o.put("accuracy", location.getAccuracy());
        // A null provider becomes an empty string, so the provider key always holds a string.
        o.put("provider", location.getProvider() != null ? location.getProvider() : "");
        o.put("time", location.getTime());
        o.put("speedAccuracyMps", location.hasSpeedAccuracy()
                ? location.getSpeedAccuracyMetersPerSecond() : null);
        return o.toJSONString();
    }

    @Nullable
    private static Location resolveBestLocation(Context context, boolean fineGranted) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        try {
            return resolveBestLocationInner(context, fineGranted, lm);
        } catch (SecurityException e) {
            Log.e(TAG, "getLastKnownLocation", e);
            return null;
        }
    }

    @SuppressWarnings("MissingPermission")
    @Nullable
    private static Location resolveBestLocationInner(Context context, boolean fineGranted,
            LocationManager lm) {
        // Providers are checked in the order GPS, network, fused; because newer prefers the
        // candidate on equal timestamps, the later provider wins a tie.
        Location best = null;
        // GPS is read only with fine permission; with coarse permission alone, network and fused
        // are the only sources before the passive fallback.
        if (fineGranted && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            best = newer(best, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            best = newer(best, lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
        // FUSED_PROVIDER exists from API level S (Android 12), so it is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && lm.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
            best = newer(best, lm.getLastKnownLocation(LocationManager.FUSED_PROVIDER));
        }
        // The passive provider is a last resort: it is read only when no other provider produced a
        // fix, and its result is returned as is, even if null.
        if (best == null && lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            return lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        return best;
    }

    private static String errorJson(String code) {
        JSONObject o = new JSONObject();
        o.put("error", code);
        return o.toJSONString();
    }

    /**
     * Returns whichever of the two fixes has the later time, ignoring nulls. Example: current at
     * 1000 ms and candidate at 1500 ms gives the candidate; both at 1000 ms also gives the
     * candidate; a null candidate keeps current.
     */
    private static Location newer(@Nullable Location current, @Nullable Location candidate) {
        if (candidate == null) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        return candidate.getTime() >= current.getTime() ? candidate : current;
    }
}
