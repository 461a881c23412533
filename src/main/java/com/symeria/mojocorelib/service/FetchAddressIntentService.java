/*
 * Turns a GPS location into an address text, or an address text into an Address, on the worker
 * thread of an IntentService. Each intent must carry a ResultReceiver. Its action chooses the
 * direction: reverse geocoding joins the first match's address lines, and forward geocoding sends
 * back the whole first Address. Every reply goes through that receiver with RESULT_SUCCESS or
 * RESULT_FAILED. statusMessage is shared across the steps of one intent, so an error recorded
 * early survives to the final failure reply.
 */
package com.symeria.mojocorelib.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.util.Extras;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    private static final String TAG = "fetch-address-intent-service";

    /**
     * Set anew for each intent; deliverResult and both geocode paths reply through it.
     */
    protected ResultReceiver mReceiver;
    /**
     * Keeps the first error found so the later "no result" branch does not overwrite it.
     */
    private String statusMessage;

    public FetchAddressIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared first so a message left by an earlier intent cannot leak into this one.
        statusMessage = null;
        // Check the receiver is not null
        mReceiver = intent.getParcelableExtra(Extras.EXTRA_RECEIVER);
        if (mReceiver == null) {
            statusMessage = "Receiver is null!";
            Log.wtf(TAG, statusMessage);
            deliverResult(Extras.RESULT_FAILED, statusMessage);
            return;
        }

        // Decode GPS action
        if (intent.getAction().equals(Extras.ACTION_DECODE_GPS))
            reverseGeocode((Location) intent.getParcelableExtra(Extras.EXTRA_LOCATION));

            // Decode address action
        else if (intent.getAction().equals(Extras.ACTION_DECODE_ADDRESS))
            forwardGeocode(intent.getStringExtra(Extras.EXTRA_ADDRESS_DATA));
    }

    private void reverseGeocode(Location location) {

        if (location == null) {
            statusMessage = "Location is null!";
            Log.wtf(TAG, statusMessage);
            deliverResult(Extras.RESULT_FAILED, statusMessage);
            return;
        }

        // Get the geocoder
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;
        try {
            // Get the address
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            // Log the error
            statusMessage = "Unable to retrieve address from location.";
            LogUtils.e(TAG, statusMessage, e);
        } catch (IllegalArgumentException e) {
            // Log the error
            statusMessage = "Invalid location given.";
            LogUtils.e(TAG, statusMessage + " Latitude=" + location.getLatitude() + ", Longitude=" + location.getLongitude(), e);
        }

        // Reached both after an exception and after an empty result. The exception's message is
        // kept; otherwise "No address found" is used.
        if (addresses == null || addresses.size() == 0) {
            // Log the error
            if (TextUtils.isEmpty(statusMessage)) {
                statusMessage = "No address found";
                LogUtils.e(TAG, statusMessage);
            }
            deliverResult(Extras.RESULT_FAILED, statusMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                addressFragments.add(address.getAddressLine(i));

            // Fall back to getting only the first part of the address if we cant get others
            if (addressFragments.isEmpty() && address.getAddressLine(0) != null && !address.getAddressLine(0).isEmpty())
                addressFragments.add(address.getAddressLine(0));

            Bundle bundle = new Bundle();
            // Tells the receiver which kind of request this reply answers.
            bundle.putString(Extras.ACTION, Extras.ACTION_DECODE_GPS);

            if (!addressFragments.isEmpty()) {
                LogUtils.i(TAG, "Found address");
                // Lines are joined with ", ", for example "Main St, Springfield".
                bundle.putString(Extras.EXTRA_ADDRESS_DATA, TextUtils.join(", ", addressFragments));
                mReceiver.send(Extras.RESULT_SUCCESS, bundle);
            } else {
                LogUtils.w(TAG, "Unable to find address");
                // Unlike deliverResult, this failure reply carries the action key but no message
                // text.
                mReceiver.send(Extras.RESULT_FAILED, bundle);
            }
        }
    }

    private void forwardGeocode(String addressData) {

        if (TextUtils.isEmpty(addressData)) {
            statusMessage = "Address is null";
            Log.wtf(TAG, statusMessage);
            deliverResult(Extras.RESULT_FAILED, statusMessage);
            return;
        }

        // Get the geocoder
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> matchedLocations = null;

        try {
            // Get the address
            matchedLocations = geocoder.getFromLocationName(addressData, 1);
        } catch (IOException e) {
            // Log the error
            e.printStackTrace();
            statusMessage = "Unable to retrieve GPS from address";
            LogUtils.e(TAG, statusMessage, e);
        } catch (IllegalArgumentException e) {
            // Log the error
            statusMessage = "Invalid address given.";
            LogUtils.e(TAG, statusMessage + " Address=" + addressData, e);
        }

        if (matchedLocations == null || matchedLocations.size() == 0) {
            // Log the error
            if (TextUtils.isEmpty(statusMessage)) {
                statusMessage = "No GPS location found";
                LogUtils.e(TAG, statusMessage);
            }
            deliverResult(Extras.RESULT_FAILED, statusMessage);
        } else {
            // We found a match, send it back to the caller
            Address address = matchedLocations.get(0);

            Bundle bundle = new Bundle();
            // Sends the whole Address, so the caller reads the coordinates and any other fields
            // from it.
            bundle.putParcelable(Extras.EXTRA_GPS_LOCATION, address);
            bundle.putString(Extras.ACTION, Extras.ACTION_DECODE_ADDRESS);
            // We only send success in the case of address decode
            mReceiver.send(Extras.RESULT_SUCCESS, bundle);
        }
    }

    /**
     * Failure replies put the message under the same key that a successful reverse lookup uses for
     * the address text, and they have no action key. The receiver must therefore check the result
     * code before reading that key.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(Extras.EXTRA_ADDRESS_DATA, message);
        mReceiver.send(resultCode, bundle);
    }
}
