package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import gr.iqs.welift_client.R;

import java.util.ArrayList;

import objects.DriverType;

/**
 * Rows of driver types, each a check box with the type's name; ticking it marks the type as
 * asked for in the call.
 */
public class DriverTypeAdapter extends ArrayAdapter<DriverType> {
    private final int resource;

    public DriverTypeAdapter(Context context, int resource, ArrayList<DriverType> driverTypes) {
        super(context, resource, driverTypes);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        final DriverType driverType = getItem(position);
        CheckBox check = (CheckBox) row.findViewById(R.id.check_name);
        // The listener is cleared first so that setting a recycled row's state changes no type.
        check.setOnCheckedChangeListener(null);
        check.setText(driverType.getName());
        check.setChecked(driverType.isChecked());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                driverType.setChecked(isChecked);
            }
        });
        return row;
    }
}
