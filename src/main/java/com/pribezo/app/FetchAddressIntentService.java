/*
 * Reverse-geocodes a location sent in an intent, on the service's worker thread, and returns two
 * formatted address strings through a ResultReceiver carried in the same intent. onHandleIntent
 * reads the receiver and an AMapLocation from the extras, asks Geocoder for at most one address,
 * and builds a multi-line text plus a "|"-separated variant of it. deliverResultToReceiver packs
 * both strings into a Bundle under the two result keys and sends SUCCESS_RESULT or FAILURE_RESULT.
 * mResultReceiver is replaced on each intent and must be set before deliverResultToReceiver runs.
 */
package com.pribezo.app;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * An IntentService subclass for handling asynchronous task requests in a service on a separate
 * handler thread.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "PribeZoAddressIS";
    public static final String RECEIVER = "com.pribezo.app.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "com.pribezo.app.LOCATION_DATA_EXTRA";
    public static final String RESULT_ADDRESS_STRING = "com.pribezo.app.RESULT_ADDRESS_STRING";
    public static final String RESULT_CAMERA_ADDRESS_STRING = "com.pribezo.app.RESULT_CAMERA_ADDRESS_STRING";
    public static final int SUCCESS_RESULT = 1;
    public static final int FAILURE_RESULT = 0;
    private ResultReceiver mResultReceiver;

    public FetchAddressIntentService() {
        super(TAG);
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // delivers the pending intent again.
        setIntentRedelivery(true);
    }

    /**
     * Looks up the address of the location passed in the intent and sends it to the
     * receiver.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        mResultReceiver = intent.getParcelableExtra(RECEIVER);
        // Without a receiver there is nowhere to send a result, so the request is dropped with
        // only a log entry; this also keeps deliverResultToReceiver from using a null receiver.
        if (mResultReceiver == null) {
            Log.e(TAG, "ResultReceiver null");
            return;
        }
        AMapLocation location = intent.getParcelableExtra(
                LOCATION_DATA_EXTRA);
        if (location == null) {
            deliverResultToReceiver(FAILURE_RESULT, getString(R.string.no_location), getString(R.string.no_location));
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        try {
            // Both caught exceptions leave addresses null, so a lookup that fails ends in the same
            // failure branch as one that finds nothing.
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1);
        } catch (IOException ioException) {
            // No network or backend error
            Log.d(TAG, "Service not available", ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.d(TAG, "Invalid lat/long: " +
                    location.getLatitude() + ", " +
                    location.getLongitude());
        }
        if (addresses == null || addresses.size() == 0) {
            // Locale.US keeps the decimal point a dot whatever the device locale, so a latitude of
            // 48.148231 becomes "48.1482".
            String lat = String.format(Locale.US, "%.4f", location.getLatitude());
            String lng = String.format(Locale.US, "%.4f", location.getLongitude());
            deliverResultToReceiver(FAILURE_RESULT, getString(R.string.no_address, lat, lng), getString(R.string.no_address_camera, lat, lng));
        } else {
            Address address = addresses.get(0);
            String addressLine = "";
            String addressLineCamera = "";
            // Tracks whether the line being built has any text, so that a separator is added only
            // after a line that has content.
            boolean emptyLine = true;
            String route = address.getThoroughfare();
            if (route != null) {
                addressLine += route;
                addressLineCamera += route;
                emptyLine = false;
            }
            String streetNumber = address.getSubThoroughfare();
            if (streetNumber != null) {
                // The space is added only if a street name came first, so a number alone gives "5"
                // and not " 5".
                addressLine += route != null ? " " + streetNumber : streetNumber;
                addressLineCamera += route != null ? " " + streetNumber : streetNumber;
                emptyLine = false;
            }
            // The text version breaks lines with "\n" and the camera version with "|"; the flag is
            // reset so the postal-code line is judged on its own.
            if (!emptyLine) {
                addressLine += "\n";
                addressLineCamera += "|";
                emptyLine = true;
            }
            String postalCode = address.getPostalCode();
            if (postalCode != null) {
                addressLine += postalCode;
                addressLineCamera += postalCode;
                emptyLine = false;
            }
            String city = address.getLocality();
            if (city != null) {
                addressLine += postalCode != null ? " " + city : city;
                addressLineCamera += postalCode != null ? " " + city : city;
                emptyLine = false;
            }
            if (!emptyLine) {
                // With street "Main St", number "5", postal code "1010", no city, region "North"
                // and country "Land", the results are "Main St 5\n1010\nNorth, Land" and "Main St
                // 5|1010|North, Land". If every field is null, both strings are empty but
                // SUCCESS_RESULT is still sent.
                addressLine += "\n";
                addressLineCamera += "|";
            }
            String prov = address.getAdminArea();
            if (prov != null) {
                addressLine += prov;
                addressLineCamera += prov;
            }
            String country = address.getCountryName();
            if (country != null) {
                addressLine += prov != null ? ", " + country : country;
                addressLineCamera += prov != null ? ", " + country : country;
            }
            deliverResultToReceiver(SUCCESS_RESULT,
                    addressLine,
                    addressLineCamera);
        }
    }

    /**
     * Sends a resultCode and a message to the receiver.
     */
    private void deliverResultToReceiver(int resultCode, String message, String messageCamera) {
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_ADDRESS_STRING, message);
        bundle.putString(RESULT_CAMERA_ADDRESS_STRING, messageCamera);
        // Both strings always travel together, under separate keys, so the receiver can pick
        // whichever format it needs.
        mResultReceiver.send(resultCode, bundle);
    }
}
