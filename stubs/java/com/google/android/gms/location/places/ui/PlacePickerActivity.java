// Stand-in for the Google Places picker screen (play-services-places, not served here):
// latitude and longitude fields, prefilled with the device's last known location (or 0,0), and a confirm button.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;

/**
 * Coordinates are typed into two number fields instead of being chosen on the map that the real
 * picker shows, and the result carries only latitude and longitude, not a place's name or address.
 */
public class PlacePickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Task<Location> device = new FusedLocationProviderClient(this).getLastLocation();
        Location last = device.isSuccessful() ? device.getResult() : null;
        EditText latitude = field(last == null ? 0 : last.getLatitude());
        EditText longitude = field(last == null ? 0 : last.getLongitude());
        Button confirm = new Button(this);
        confirm.setText("Use this place");
        confirm.setOnClickListener(v -> {
            try {
                setResult(RESULT_OK, new Intent()
                        .putExtra(PlacePicker.EXTRA_LATITUDE, Double.parseDouble(latitude.getText().toString()))
                        .putExtra(PlacePicker.EXTRA_LONGITUDE, Double.parseDouble(longitude.getText().toString())));
                finish();
            } catch (NumberFormatException e) {
                latitude.setError("Enter numbers");
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(latitude);
        layout.addView(longitude);
        layout.addView(confirm);
        setContentView(layout);
    }

    private EditText field(double value) {
        EditText text = new EditText(this);
        text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        text.setText(String.valueOf(value));
        return text;
    }
}
