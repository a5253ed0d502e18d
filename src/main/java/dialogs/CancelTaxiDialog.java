/*
 * Asks the user to confirm cancelling a taxi for a given car number and requires a comment before
 * confirming. Arguments carry the car number and an optional resume marker that hides the exit
 * button. On confirm, the registered dismiss listener is called while the view still exists, so it
 * can read getComments(); then a static flag in MapContainerFragment is set and the dialog is
 * dismissed.
 */
package dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kostas.iqtaxi.MapContainerFragment;

import gr.iqs.welift_client.R;

public class CancelTaxiDialog extends DialogFragment{

	public static final String CAR_NO = "carNO";
	private DialogInterface.OnDismissListener onDismissListener;
	String resume_call;

	/**
	 * Serves both as the argument key and as the value that, matched ignoring case, hides the exit
	 * button.
	 */
	public static final String RESUME = "resume_call";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    View view = inflater.inflate(R.layout.dialog_fragment_cancel_taxi, null);
	    
	    getDialog().setTitle(R.string.cancel_taxi);
	    
	    TextView textView = (TextView)view.findViewById(R.id.cancelCallTaxiMessageTextView);
	    
	    String car_number = getArguments().getString(CAR_NO);
	    resume_call = getArguments().getString(RESUME);
	    textView.setText(getString(R.string.cancel_taxi_confirmation, car_number));
	    
		final Button negativeButton = (Button) view.findViewById(R.id.cancelTaxiNegativeButton);
	    final Button positiveButton = (Button) view.findViewById(R.id.cancelTaxiPositiveButton);
	    final EditText comments = (EditText) view.findViewById(R.id.cancelTaxiCommentsTextView);
	    
	    negativeButton.setText(R.string.exit);
	    positiveButton.setText(R.string.ok);
	    
	    // The exit button gets a click listener only when no resume argument is present; with the
	    // marker it is hidden.
	    if(resume_call != null){
	    	if(resume_call.equalsIgnoreCase(RESUME) == true) negativeButton.setVisibility(View.GONE);
	    }
	    else {
			negativeButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		           getDialog().cancel();
		        }
		    });
	    }
	    
	    positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// An empty comment keeps the dialog open: focus moves to the field, the soft
				// keyboard is requested and an error is shown.
				if(comments.getText().toString().length() == 0){

					comments.requestFocus();

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(comments, InputMethodManager.SHOW_IMPLICIT);

					comments.setError("Fill this field");
				}
				else {
					// Called before dismiss so the listener can still reach the comments through
					// getView().
					if(onDismissListener != null)
						onDismissListener.onDismiss(getDialog());

					MapContainerFragment.distanceFlag = true;
		           
					getDialog().dismiss();
				}
			}
		});
	    
	    return view;
	}

    /**
     * Reads the field from the fragment's view, so it works only while that view exists, as inside
     * the dismiss listener.
     */
    public String getComments(){
        EditText comments = (EditText) getView().findViewById(R.id.cancelTaxiCommentsTextView);
        return comments.getText().toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Attaches the fade animation style to the window before it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_fade_in_out_animation;

        return dialog;
    }

    /**
     * The listener is kept by the fragment, not set on the dialog, so it runs only on a confirmed
     * cancel with a comment, not on the exit button or any other dismissal.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
		this.onDismissListener = onDismissListener;
	}
	
	
}
