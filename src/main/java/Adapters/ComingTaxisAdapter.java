package Adapters;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.example.kostas.iqtaxi.MapContainerFragment;

import dialogs.CancelTaxiDialog;

import gr.iqs.welift_client.R;

import java.util.ArrayList;

import objects.CallResult;
import objects.RouteInfo;

/**
 * Rows of the taxis coming for the call: taxi number, distance, state and arrival time, and a
 * control that cancels that taxi. The image, cancel control and number carry the tags
 * "coming_car_image", "coming_car_cancel" and "coming_car_number" plus the row index, by which
 * the map screen marks the rows when the trip is over.
 */
public class ComingTaxisAdapter extends ArrayAdapter<CallResult> {
    private final Activity activity;
    private final int resource;
    private final RouteInfo routeInfo;

    public ComingTaxisAdapter(Activity activity, int resource, ArrayList<CallResult> results, RouteInfo routeInfo) {
        super(activity, resource, results);
        this.activity = activity;
        this.resource = resource;
        this.routeInfo = routeInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(resource, parent, false);
        final CallResult result = getItem(position);

        row.findViewById(R.id.coming_car_image).setTag("coming_car_image" + position);
        TextView number = (TextView) row.findViewById(R.id.coming_car_number);
        number.setTag("coming_car_number" + position);
        number.setText(activity.getString(R.string.coming_taxi_number, result.getTaxi_no()));

        // Taxi states: 1 on the way, 2 at the pickup, 3 passenger on board.
        String info = result.getDistance();
        int status = result.getStatus() == null ? 0 : result.getStatus();
        if (status == 1) info += " · " + activity.getString(R.string.coming_taxi_on_route);
        if (status == 2) info += " · " + activity.getString(R.string.coming_taxi_arrived);
        if (status == 3) info += " · " + activity.getString(R.string.coming_taxi_on_board);
        if (status == 1 && routeInfo != null && routeInfo.getArrive_time() != null)
            info += " · " + activity.getString(R.string.coming_taxi_arrives, routeInfo.getArrive_time());
        ((TextView) row.findViewById(R.id.coming_car_info)).setText(info);

        // A taxi that has the passenger on board or has finished can no longer be cancelled.
        View cancel = row.findViewById(R.id.coming_car_cancel);
        cancel.setTag("coming_car_cancel" + position);
        cancel.setVisibility(status == 3 || status == 8 || status == 9 || status == 254 ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CancelTaxiDialog cancelTaxiDialog = new CancelTaxiDialog();
                Bundle args = new Bundle();
                args.putString(CancelTaxiDialog.CAR_NO, result.getTaxi_no());
                cancelTaxiDialog.setArguments(args);
                cancelTaxiDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.full_screen_dialog);
                cancelTaxiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        MapContainerFragment.cancel_taxi(activity, result.getTaxi_call_id(), cancelTaxiDialog.getComments(), result.getTaxi_no(), result.getDriver_id());
                    }
                });
                cancelTaxiDialog.show(activity.getFragmentManager(), "cancel_taxi_dialog_fragment");
            }
        });
        return row;
    }
}
