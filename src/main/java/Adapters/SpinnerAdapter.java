/*
 * Base for spinners whose closed state shows a fixed title rather than the chosen item, while each
 * subclass builds and fills the drop-down rows. getView ignores the position and always writes the
 * title. getDropDownView asks the subclass for a new view only when there is none to recycle, then
 * has it filled every time.
 */
package Adapters;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose closed spinner shows a title and whose drop-down rows are built and
 * filled by the subclass.
 */
public abstract class SpinnerAdapter<T> extends ArrayAdapter<T> {

    public SpinnerAdapter(Context context, T[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }

    protected abstract Spanned title(Context context);

    /**
     * Runs on every drop-down bind, new or recycled, so all per-item content belongs here and not
     * in constructView.
     */
    protected abstract void modifyViewForItem(View view, T item, int position);

    /**
     * Called only when no recycled view is available; the view it returns then goes straight to
     * modifyViewForItem.
     */
    protected abstract View constructView(Context context, T item, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false));
        // Every position gets the same title, so the closed spinner never shows the selected item
        // itself.
        view.setText(title(getContext()));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View view = convertView != null ? convertView : constructView(getContext(), item, position);
        modifyViewForItem(view, item, position);
        return view;
    }
}
