/*
 * Geocodes typed text and offers saved favourites for one address field, handing every choice to a
 * single listener. The search key sends the trimmed text to the platform Geocoder, through its
 * callback form on API 33 and later and through a worker thread on older versions. Both paths end
 * in showResults, which posts back to the main thread and then either marks the field invalid or
 * opens a pick-one dialog. Favourites come from one of two server handlers and reach showFavorites
 * the same way. The chosen address is the view's state, changed only by setAddress,
 * emptyAddressText and a failed search.
 */
package views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import PelteVex.Handlers.PoisHandler;
import PelteVex.Models.POIs.POIResults;
import PelteVex.Service;
import definitions.UserProfileHandler;
import gr.iqs.welift_client.R;
import misc.BaseServiceHandler;
import misc.FavoritesHandler;
import misc.GeocodingUtils;
import objects.Favorite;

/**
 * An address field: the text (its hint is the layout's android:hint) and a favourites button. The
 * keyboard's search key looks the text up and lists the addresses found; the chosen one becomes the
 * field's address. The favourites button lists the passenger's favourite places. The listener hears of
 * touches, choices, a search that found nothing and an empty favourites list.
 */
public class LocationSearchView extends LinearLayout {

    /**
     * Every callback arrives on the main thread: onTouch comes from the text field's touch
     * listener, and the others come from posted runnables or dialog clicks.
     */
    public interface LocationSearchViewListener {
        /**
         * Receives every touch event of the text field; the view has already decided not to
         * consume it, so the field keeps its normal focus and cursor handling.
         */
        void onTouch(LocationSearchView locationSearchView, View view, MotionEvent motionEvent);

        /**
         * Called after the field has already taken the address and shown its first line;
         * address_results is the whole list the dialog offered, in the same order.
         */
        void onSearchResultSelected(LocationSearchView locationSearchView, Address address, List<Address> address_results);

        /**
         * The field's own address and text are left as they were, so applying the favourite is up
         * to the listener.
         */
        void onFavoriteSelected(LocationSearchView locationSearchView, Favorite favorite);

        void onNoFavoritesFound(LocationSearchView locationSearchView);

        /** The typed text matched no address; the address is then null. */
        void onInvalidAddress(LocationSearchView locationSearchView, Address address);
    }

    /** setAddress text modes: the short form of the address, or its first full line. */
    public static final int TEXT_FORMATTED = 0;
    public static final int TEXT_ADDRESS_LINE = 1;

    /**
     * Caps the geocoder's answer, so the results dialog never lists more than five rows.
     */
    private static final int MAX_RESULTS = 5;

    private final EditText editText;
    /**
     * Null until a result is picked or setAddress is called; typing alone never changes it, and a
     * search that finds nothing sets it back to null.
     */
    private Address address;
    /**
     * Only ToChangeOrder reads this; it stays null until sendPickup is called.
     */
    private LocationSearchView pickup;
    /**
     * May be null; every callback site checks it first.
     */
    private LocationSearchViewListener listener;

    public LocationSearchView(Context context) {
        this(context, null);
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        // Only android:hint is read, so index 0 of the array is the hint; with null attrs the hint
        // is null and the field shows none.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        CharSequence hint = a.getText(0);
        a.recycle();

        editText = new EditText(context);
        editText.setHint(hint);
        editText.setSingleLine(true);
        // Makes the keyboard show a search key, whose action id the editor listener below waits
        // for.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null)
                    listener.onTouch(LocationSearchView.this, v, event);
                // Returning false leaves the event to the EditText itself, so focusing and cursor
                // placement still work after the listener has seen it.
                return false;
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action is not handled here and goes on to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                // Trimming means a field of only spaces counts as empty and search ignores it.
                search(v.getText().toString().trim());
                return true;
            }
        });
        // Zero width with weight 1 gives the text field all the width the favourites button leaves
        // over.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageButton favoritesButton = new ImageButton(context);
        favoritesButton.setImageResource(android.R.drawable.btn_star_big_off);
        favoritesButton.setBackgroundColor(Color.TRANSPARENT);
        favoritesButton.setContentDescription(context.getString(R.string.location_search_favorites));
        favoritesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFavorites();
            }
        });
        addView(favoritesButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLocationSearchViewListener(LocationSearchViewListener listener) {
        this.listener = listener;
    }

    public Editable getText() {
        return editText.getText();
    }

    public CharSequence getError() {
        return editText.getError();
    }

    /** The chosen address, or null while there is none. */
    public Address getAddress() {
        return address;
    }

    /**
     * Takes the address and shows it (TEXT_FORMATTED or TEXT_ADDRESS_LINE), clearing any error; a null
     * address shows R.string.no_address.
     */
    public void setAddress(Address address, int mode) {
        // The address is stored before the text changes; because the text does not feed back into
        // it, the two can differ after the user types.
        this.address = address;
        // Clears the invalid-address mark a failed search may have left.
        editText.setError(null);
        if (address == null)
            editText.setText(R.string.no_address);
        else
            editText.setText(mode == TEXT_FORMATTED ? GeocodingUtils.formatAddress(address) : address.getAddressLine(0));
    }

    /** Takes the address like setAddress, but leaves the text empty so that the hint shows. */
    public void emptyAddressText(Address address, int mode) {
        // setAddress fills in the text, and the line below empties it straight away, so getAddress
        // returns the address while the hint is what shows.
        setAddress(address, mode);
        editText.setText("");
    }

    /** Tells this field which field is the pickup, so that it knows which of the two stands higher. */
    public void sendPickup(LocationSearchView pickup) {
        this.pickup = pickup;
    }

    /** True when this field stands above the pickup field, so the two should swap back. */
    public boolean ToChangeOrder() {
        // A smaller translationY stands higher on screen: a field at -120 with the pickup at 0
        // gives true. With no pickup set, or with this field being the pickup, the result is
        // false.
        return pickup != null && pickup != this && getTranslationY() < pickup.getTranslationY();
    }

    private void search(final String text) {
        // Empty text starts no lookup, so the field keeps its current address and any error mark.
        if (text.isEmpty())
            return;
        // GeocodingUtils is set up with this view's context before its shared Geocoder is taken.
        GeocodingUtils.Init(getContext());
        final Geocoder geocoder = GeocodingUtils.getInstance().getGeocoder();
        // The listener form of getFromLocationName exists from API 33 and returns without
        // blocking; older versions only have the blocking call, which the else branch keeps off
        // the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    showResults(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    // A geocoder error is treated like finding nothing, so the user sees the same
                    // invalid mark.
                    showResults(new ArrayList<Address>());
                }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<Address> addresses;
                    try {
                        addresses = geocoder.getFromLocationName(text, MAX_RESULTS);
                    } catch (IOException e) {
                        // A failed lookup, for example with no network, also becomes an empty list
                        // and reaches the invalid-address path.
                        addresses = new ArrayList<>();
                    }
                    showResults(addresses);
                }
            }).start();
        }
    }

    /** On the main thread: nothing found marks the field invalid, else the passenger picks one. */
    private void showResults(final List<Address> addresses) {
        // Both geocoding paths call this from another thread, so all view and dialog work is
        // posted to the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Nothing found: the address is dropped so getAddress returns null, the error text
                // shows on the field, and the listener gets a null address.
                if (addresses.isEmpty()) {
                    address = null;
                    editText.setError(getContext().getString(R.string.location_search_invalid));
                    if (listener != null)
                        listener.onInvalidAddress(LocationSearchView.this, null);
                    return;
                }
                // Row i is the formatted form of addresses[i], so the dialog's which index points
                // straight back into the list.
                String[] lines = new String[addresses.size()];
                for (int i = 0; i < lines.length; i++)
                    lines[i] = GeocodingUtils.formatAddress(addresses.get(i));
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.location_search_results)
                        .setItems(lines, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog lists the short formatted form, but the field then
                                // shows the address's first full line.
                                setAddress(addresses.get(which), TEXT_ADDRESS_LINE);
                                if (listener != null)
                                    listener.onSearchResultSelected(LocationSearchView.this, addresses.get(which), addresses);
                            }
                        })
                        .show();
            }
        });
    }

    /** The favourites come from the server, through whichever API it offers. */
    private void loadFavorites() {
        // The server's reported API decides the source: the new API's POI lookup gives a response
        // whose getFav array is used, while the legacy handler is asked with the stored user token
        // and returns the array directly.
        if (Service.isNewAPIAvailable(getContext()))
            PoisHandler.sharedInstance(getContext()).get(new BaseServiceHandler.OnResultReadyListener<POIResults.POI_Response>() {
                @Override
                public void onResultReady(POIResults.POI_Response result, int statusCode, int errorCode) {
                    showFavorites(result.getFav());
                }
            });
        else
            FavoritesHandler.sharedInstance().favorites(UserProfileHandler.token(getContext()), new BaseServiceHandler.OnResultsReadyListener<Favorite>() {
                @Override
                public void onResultsReady(Favorite[] result) {
                    showFavorites(result);
                }
            });
    }

    /**
     * Both favourite sources end here; the work is posted because the handlers' callback thread is
     * not controlled by this view.
     */
    private void showFavorites(final Favorite[] favorites) {
        post(new Runnable() {
            @Override
            public void run() {
                // A null array and an empty one are both treated as no favourites, and no dialog
                // opens.
                if (favorites == null || favorites.length == 0) {
                    if (listener != null)
                        listener.onNoFavoritesFound(LocationSearchView.this);
                    return;
                }
                String[] names = new String[favorites.length];
                for (int i = 0; i < names.length; i++)
                    names[i] = favorites[i].getDescription();
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.location_search_favorites)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null)
                                    listener.onFavoriteSelected(LocationSearchView.this, favorites[which]);
                            }
                        })
                        .show();
            }
        });
    }
}
