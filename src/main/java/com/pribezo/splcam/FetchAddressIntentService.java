/*
 * Turns a Location into a readable address on an IntentService worker thread and sends it back
 * through a ResultReceiver passed in the intent. Each intent carries the receiver under RECEIVER
 * and the location under LOCATION_DATA_EXTRA. The reply bundle holds a multi-line address under
 * RESULT_ADDRESS_STRING and a single-line form split by "|" under RESULT_CAMERA_ADDRESS_STRING. A
 * missing location or an empty geocoder result gives FAILURE_RESULT with placeholder or coordinate
 * text; a found address gives SUCCESS_RESULT.
 */
package com.pribezo.splcam;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "PribeZoAddressIS";

    /**
     * Set from each intent before deliverResultToReceiver runs, so every reply goes to the
     * receiver of the intent being handled.
     */
    private ResultReceiver mResultReceiver;

    public static final int SUCCESS_RESULT = 1;
    public static final int FAILURE_RESULT = 0;

    public static final String RECEIVER = "com.pribezo.noisecam.RECEIVER";

    public static final String RESULT_ADDRESS_STRING = "com.pribezo.noisecam.RESULT_ADDRESS_STRING";
    public static final String RESULT_CAMERA_ADDRESS_STRING = "com.pribezo.noisecam.RESULT_CAMERA_ADDRESS_STRING";
    public static final String LOCATION_DATA_EXTRA = "com.pribezo.noisecam.LOCATION_DATA_EXTRA";

    public FetchAddressIntentService() {
        super(TAG);

        // With redelivery on, if the process dies while handling, the last intent is delivered
        // again and the lookup is retried.
        setIntentRedelivery(true);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null) return;

        mResultReceiver = intent.getParcelableExtra(RECEIVER);

        // Without a receiver there is nowhere to send a result, so the service only logs.
        if(mResultReceiver == null){
            Log.e(TAG, "ResultReceiver null");
            return;
        }

        Location loc = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        if(loc == null){
            deliverResultToReceiver(FAILURE_RESULT, getString(R.string.no_location), getString(R.string.no_location));

            return;
        }

        List<Address> addressList = null;
        try {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Asks for one result at most. Both caught exceptions leave addressList null, which
            // falls through to the coordinate fallback below.
            addressList = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch(IOException e){
            Log.d(TAG, "Service not available", e);
        } catch(IllegalArgumentException e){
            Log.d(TAG, "Invalid lat/long: " + loc.getLatitude() + ", " + loc.getLongitude());
        }

        if(addressList == null || addressList.size() == 0){
            // Fall back to plain coordinates
            String latitudeString = String.format(Locale.US, "%.4f", loc.getLatitude());
            // Locale.US keeps a "." decimal point in every locale. Example: latitude 52.52 becomes
            // "52.5200".
            String longitudeString = String.format(Locale.US, "%.4f", loc.getLongitude());

            // The two strings come from different resources: a title form and a camera form.
            deliverResultToReceiver(FAILURE_RESULT, getString(R.string.no_address, latitudeString, longitudeString), getString(R.string.no_address_camera, latitudeString, longitudeString));

            return;
        }

        Address address = addressList.get(0);

        // lineEmpty is true while the current output line is still empty. The lines are street
        // plus number, postal code plus locality, and admin area plus country. A separator follows
        // only a non-empty line.
        boolean lineEmpty = false;

        // Example: street A, number 5, postal code 1000, locality B, no admin area and country C
        // give "A 5\n1000 B\nC" and "A 5|1000 B|C".
        String addressString = "";
        String addressStringSingleLine = "";

        String thoroughfare = address.getThoroughfare();

        if(thoroughfare != null) {
            addressString += thoroughfare;
            addressStringSingleLine += thoroughfare;
        } else {
            lineEmpty = true;
        }

        String subThoroughfare = address.getSubThoroughfare();
        if(subThoroughfare != null) {
            // The number follows the street after a space; if there is no street, the number
            // starts the line on its own.
            addressString += thoroughfare != null ? (" " + subThoroughfare) : subThoroughfare;
            addressStringSingleLine += thoroughfare != null ? (" " + subThoroughfare) : subThoroughfare;
            lineEmpty = false;
        }
        if(lineEmpty == false) {
            addressString += "\n";
            addressStringSingleLine += "|";
        }
        // Starts the postal-code and locality line as empty.
        lineEmpty = true;

        String postalCode = address.getPostalCode();
        if(postalCode != null) {
            addressString += postalCode;
            addressStringSingleLine += postalCode;
            lineEmpty = false;
        }

        String locality = address.getLocality();

        if(locality != null) {
            addressString += lineEmpty ? locality : (" " + locality);
            // Keyed on postalCode rather than lineEmpty, with the same result: postalCode is the
            // only earlier part of this line.
            addressStringSingleLine += postalCode != null ? (" " + locality) : locality;
            lineEmpty = false;
        }

        if(lineEmpty == false) {
            addressString += "\n";
            addressStringSingleLine += "|";
        }
        // Starts the admin-area and country line as empty.
        lineEmpty = true;

        String adminArea = address.getAdminArea();

        if(adminArea != null) {
            addressString += adminArea;
            addressStringSingleLine += adminArea;
            lineEmpty = false;
        }

        String countryName = address.getCountryName();

        if(countryName != null) {
            addressString += lineEmpty ? countryName : (", " + countryName);
            // Keyed on adminArea because it is the only earlier part of this line. Country is the
            // last part, so no separator follows it.
            addressStringSingleLine += adminArea != null ? (", " + countryName) : countryName;

        }

        deliverResultToReceiver(SUCCESS_RESULT, addressString, addressStringSingleLine);
    }

    /**
     * Puts the title under RESULT_ADDRESS_STRING and the subtitle under
     * RESULT_CAMERA_ADDRESS_STRING. onHandleIntent calls this only after it has set
     * mResultReceiver.
     */
    private void deliverResultToReceiver(int resultCode, String resultAddressStringTitle, String resultAddressStringSubTitle){
        Bundle b = new Bundle();
        b.putString(RESULT_ADDRESS_STRING, resultAddressStringTitle);
        b.putString(RESULT_CAMERA_ADDRESS_STRING, resultAddressStringSubTitle);
        mResultReceiver.send(resultCode, b);
    }

}
