/*
 * Screen where the user picks a location, either by typing an address or from the device's last
 * known position. Both paths go through decode(), which hands an intent to
 * FetchAddressIntentService along with a ResultReceiver. onDecoded() fills in the missing half, an
 * address for a position or a position for an address, and enables the confirm button. Confirm
 * returns the current address, latitude and longitude as the activity result. The three fields are
 * shared by these steps and only form a matching set after a successful decode.
 */
package com.symeria.mojocorelib.ui;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.service.FetchAddressIntentService;
import com.symeria.mojocorelib.util.Extras;

/**
 * Picks a post's location: the device's position, or a typed address. FetchAddressIntentService
 * turns either into the other, and the pair goes back to the caller as loc_address, loc_latitude
 * and loc_longitude.
 */
public class LocationActivity extends MojoBaseActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private EditText addressInput;
    private TextView resultText;
    private View progressView;
    private View confirmButton;
    private GoogleApiClient apiClient;

    /**
     * Until a decode succeeds, address stays null and both coordinates stay 0.
     */
    private String address;
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        setupToolbar();

        addressInput = (EditText) findViewById(R.id.et_location_address);
        resultText = (TextView) findViewById(R.id.tv_location_result);
        progressView = findViewById(R.id.progress_location);
        confirmButton = findViewById(R.id.btn_location_confirm);
        confirmButton.setOnClickListener(this);
        findViewById(R.id.btn_location_search).setOnClickListener(this);
        findViewById(R.id.btn_location_current).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_location_search) {
            // The typed text is sent as it is, with no check for empty input.
            Intent intent = new Intent(Extras.ACTION_DECODE_ADDRESS);
            intent.putExtra(Extras.EXTRA_ADDRESS_DATA, addressInput.getText().toString());
            decode(intent);
        } else if (v.getId() == R.id.btn_location_current) {
            progressView.setVisibility(View.VISIBLE);
            // A new client is built on every tap, and onConnected() disconnects it as soon as it
            // has read a position.
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            apiClient.connect();
        } else if (v.getId() == R.id.btn_location_confirm) {
            Intent data = new Intent();
            // Confirm is enabled only after a successful decode, so these three values belong
            // together when it is pressed.
            data.putExtra(Extras.EXTRA_LOC_ADDRESS, address);
            data.putExtra(Extras.EXTRA_LOC_LATITUDE, latitude);
            data.putExtra(Extras.EXTRA_LOC_LONGITUDE, longitude);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only the last known position is read and no new fix is requested, so the result can be
        // null.
        Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        // Disconnected at once because a single reading is all that is needed.
        apiClient.disconnect();
        if (location == null) {
            showResult("No GPS location found");
        } else {
            // Stored before decoding; for a position, onDecoded() keeps these and only adds the
            // address.
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Intent intent = new Intent(Extras.ACTION_DECODE_GPS);
            intent.putExtra(Extras.EXTRA_LOCATION, location);
            decode(intent);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Shows the message and hides the progress view but leaves the confirm button as it was.
        showResult("No GPS location found");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        showResult("No GPS location found");
    }

    private void decode(Intent intent) {
        progressView.setVisibility(View.VISIBLE);
        // Disabled until this decode succeeds, so an older pair can't be confirmed while a new one
        // is pending.
        confirmButton.setEnabled(false);
        intent.setClass(this, FetchAddressIntentService.class);
        // The Handler is created on the main thread, so onReceiveResult runs there and may touch
        // the views.
        intent.putExtra(Extras.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                onDecoded(resultCode, data);
            }
        });
        startService(intent);
    }

    /**
     * A decoded position brings its address; a decoded address brings its position.
     */
    private void onDecoded(int resultCode, Bundle data) {
        if (resultCode != Extras.RESULT_SUCCESS) {
            // On failure the service's message arrives in the address extra; the default text is
            // used when none was sent.
            showResult(data.getString(Extras.EXTRA_ADDRESS_DATA, "No address found"));
        } else {
            // The reply echoes the action it was sent with, which tells the two kinds of result
            // apart.
            if (Extras.ACTION_DECODE_GPS.equals(data.getString(Extras.ACTION))) {
                address = data.getString(Extras.EXTRA_ADDRESS_DATA);
            } else {
                Address found = data.getParcelable(Extras.EXTRA_GPS_LOCATION);
                // For an address search, the text the user typed is kept as the address and the
                // position comes from the returned Address.
                address = addressInput.getText().toString();
                latitude = found.getLatitude();
                longitude = found.getLongitude();
            }
            // Shows the address, a newline and the pair, e.g. (12.5, -3.25).
            showResult(address + "\n(" + latitude + ", " + longitude + ")");
            confirmButton.setEnabled(true);
        }
    }

    private void showResult(String text) {
        progressView.setVisibility(View.GONE);
        resultText.setText(text);
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
