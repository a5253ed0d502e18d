/*
 * Rows of contact details for ContactUsFragment, one string per row. Each row shows its string and
 * opens another app when tapped. Whether that app dials, browses or writes mail is fixed by the
 * type given to the constructor and is the same for every row.
 */
package Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.welift_client.R;

import java.util.ArrayList;

/**
 * Rows of ContactUsFragment; a tap dials the phone (type 1), opens the website (type 2) or writes
 * to the e-mail address (type 3).
 */
public class ContactUsAdapter extends ArrayAdapter<String> {
    private final int layout;
    /**
     * Kept as an int, so the Integer passed in is unboxed once here and must not be null.
     */
    private final int type;

    public ContactUsAdapter(Context context, int layout, ArrayList<String> items, Integer type) {
        super(context, layout, items);
        this.layout = layout;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, so the text and the listener below must be set
        // again on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        final String item = getItem(position);
        ((TextView) convertView.findViewById(R.id.contact_us_row_text)).setText(item);

        // The listener is replaced on each bind, so a recycled row always acts on its current item
        // rather than one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (type == 1) {
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item));
                } else if (type == 2) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item));
                } else {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + item));
                }
                getContext().startActivity(intent);
            }
        });
        return convertView;
    }
}
