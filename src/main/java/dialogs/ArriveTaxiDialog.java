/*
 * Builds a non-cancelable alert dialog telling the rider that a taxi is on its way. It shows an
 * arrival time with its duration and, when a cost estimate is given, either that cost or a min–max
 * range around it. newInstance packs the three strings into the fragment arguments, onCreateDialog
 * reads them back and fills the inflated layout, and onCreateView styles the window once the
 * dialog exists. The cost range depends on static percent and floor values in
 * CallTaxiDialogFragment, which are read when the dialog is created.
 */
package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.kostas.iqtaxi.CallTaxiDialogFragment;
import com.github.clans.fab.FloatingActionButton;

import definitions.ServerSettingHandler;

import gr.iqs.welift_client.R;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import miscutils.TextUtils;

public class ArriveTaxiDialog extends DialogFragment{

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_fragment_arrive_taxi, null);

        view.setMinimumWidth(20);

        builder.setView(view);

        TextView coming_text = (TextView)view.findViewById(R.id.taxi_coming_text);
        TextView coming_time = (TextView)view.findViewById(R.id.taxi_coming_time);
        TextView coming_cost = (TextView)view.findViewById(R.id.taxi_coming_cost);

        FloatingActionButton coming_btn= (FloatingActionButton) view.findViewById(R.id.taxi_coming_btn);

        // One-decimal formatter rounding away from zero, so 11.25 becomes 11.3; it follows the
        // default locale, which is why each formatted result has commas turned into dots before
        // being parsed back.
        DecimalFormat precision = new DecimalFormat("0.0");
        precision.setRoundingMode(RoundingMode.UP);

        // These keys must match the ones written in newInstance. A null estCost, like an empty
        // one, leaves the cost unset.
        String time = getArguments().getString("time");
        String duration = getArguments().getString("duration");
        String estCost = getArguments().getString("estCost");

        coming_text.setText(getString(R.string.arrive_taxi_label));
        // The value part reads as a space, the time, then the duration in brackets, for example "
        // 14:05 (7 min)".
        coming_time.setText(formatConfirmation(getString(R.string.arrive_taxi_time), String.format(" %s (%s)", time, duration), R.color.black));

        if(estCost != null && !"".equals(estCost)){
            // Normalises a decimal comma so Double.parseDouble accepts values like "12,5".
            estCost = estCost.replace(',','.');

            try {
                // A negative percent on either side leaves the cost view with whatever the layout
                // gives it.
                if(CallTaxiDialogFragment.minPercentCost < 0 || CallTaxiDialogFragment.maxPercentCost < 0) {
                    // do nothing
                } else if (CallTaxiDialogFragment.minPercentCost == 0 && CallTaxiDialogFragment.maxPercentCost == 0) {
                    // Zero on both sides means no range: the estimate is shown as sent, followed
                    // by the currency.
                    coming_cost.setText(formatConfirmation(getString(R.string.arrive_taxi_cost), String.format(Locale.US, "%s %s", estCost, ServerSettingHandler.currency(getActivity())), R.color.black));
                } else {
                    double min_cost = 0.0;
                    double max_cost = 0.0;

                    // Worked case with estimate 12.5, minimum percent 10, maximum percent 20 and
                    // floor 5: the low end is 12.5 - 1.25 = 11.25, rounded up to 11.3; the high
                    // end below is 12.5 + 2.5 = 15.0; the text becomes "11.30 - 15.00" in the
                    // default locale. An estimate at or below the floor starts from the floor
                    // itself.
                    if (Double.parseDouble(estCost) > CallTaxiDialogFragment.minCost)
                        min_cost = Double.parseDouble(precision.format(Double.parseDouble(estCost) - (Double.parseDouble(estCost) * (CallTaxiDialogFragment.minPercentCost * 0.01))).replace(',', '.'));
                    else
                        min_cost = CallTaxiDialogFragment.minCost;

                    // If min_cost would be less that fixed min cost
                    if (min_cost < CallTaxiDialogFragment.minCost)
                        min_cost = CallTaxiDialogFragment.minCost;

                    // The high end is only rounded, never clamped to the floor.
                    max_cost = Double.parseDouble(precision.format(Double.parseDouble(estCost) + (Double.parseDouble(estCost) * (CallTaxiDialogFragment.maxPercentCost * 0.01))).replace(',', '.'));

                    estCost = String.format(Locale.getDefault(), "%.2f - %.2f", min_cost, max_cost);

                    coming_cost.setText(formatConfirmation(getString(R.string.arrive_taxi_cost), String.format(Locale.US, "%s %s", estCost, ServerSettingHandler.currency(getActivity())), R.color.black));
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        coming_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCreateView asks the dialog not to cancel on back or outside touch, so this
                // button is the way the layout provides to close it.
                getDialog().dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 // Runs after onCreateDialog, so getDialog() already returns the built dialog; the rounded
		 // background and the cancel settings are applied to it here.
		 getDialog().getWindow().setBackgroundDrawableResource(R.drawable.corner_dialog_bg);
		 
		 this.getDialog().setCancelable(false);
		 this.getDialog().setCanceledOnTouchOutside(false);
		 
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * Stores the three strings as fragment arguments, so they come back with the fragment when it
	 * is recreated instead of depending on a constructor.
	 */
	public static ArriveTaxiDialog newInstance(String time, String duration, String estCost) {
		
		ArriveTaxiDialog taxiDialog = new ArriveTaxiDialog();
		
		Bundle args = new Bundle();
        args.putString("time", time);
        args.putString("duration", duration);
        args.putString("estCost", estCost);
        
        taxiDialog.setArguments(args);
        
        return taxiDialog;
    }

    private Spanned formatConfirmation(String label, String value, int ResColor) {
        // Wraps each %s in the label with a bold, coloured font tag holding two new %s, so "Time:
        // %s" becomes "Time: <b><font color="%s">%s</font></b>"; the format call then fills the
        // hex colour and the value. A label with more than one %s would need more arguments than
        // are passed.
        String text = label.replace("%s", "<b><font color=\"%s\">%s</font></b>");
        return Html.fromHtml(String.format(Locale.US, text,TextUtils.colorToHEXString(getActivity().getResources().getColor(ResColor)), value));
    }
}
