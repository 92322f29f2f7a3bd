/*
 * Dialog for choosing a place by typing an address. Trimmed text longer than three characters is
 * sent to API.LocationNew.findByTextWithCenterFocus, focused on Main.LAT and Main.LON. The results
 * are listed, followed by a header and up to LAST_ADDRESSES_LIMIT locations read from the local
 * location repository for the device language. The list mixes SearchLocation rows with the header
 * string, and both rendering and clicks tell them apart by trying to convert each item to
 * SearchLocation. A picked location is inserted into that repository and passed to the callback,
 * and the dialog then closes.
 */
package com.mitato.vamos.dialog.best;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.main.BestDialogFragment;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.output.FindByTextWithCenterFocus;
import com.mitato.vamos.tool.API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FindLocationDialog extends BestDialogFragment.Handler {
    /**
     * Limit passed to the repository query; it is public, static and not final, so changing it
     * affects every instance.
     */
    public static int LAST_ADDRESSES_LIMIT = 5;

    public interface Action {
        interface OnSelectLocation {
            void onSelectLocation(SearchLocation searchLocation);
        }
    }

    /**
     * These three fields are set by the factories, not by constructor arguments; the
     * three-argument factory leaves startPoint null.
     */
    private Action.OnSelectLocation onSelectLocation;
    private SearchLocation startPoint;
    private String hint;

    /**
     * Backing list of the adapter, holding SearchLocation rows plus a header String; onInvalidate
     * replaces its whole content.
     */
    private final FastCollection<Object> items = new FastCollection<>();
    private BaseAdapter baseAdapter;

    public static FindLocationDialog getInstance(FragmentManager fm, String hint, Action.OnSelectLocation onSelectLocation) {
        FindLocationDialog instance = BestDialogFragment.getInstance(fm, new FindLocationDialog());

        instance.onSelectLocation = onSelectLocation;
        instance.hint = hint;

        return instance;
    }

    public static FindLocationDialog getInstance(FragmentManager fm, String hint, SearchLocation startPoint, Action.OnSelectLocation onSelectLocation) {
        FindLocationDialog instance = BestDialogFragment.getInstance(fm, new FindLocationDialog());

        instance.onSelectLocation = onSelectLocation;
        instance.startPoint = startPoint;
        instance.hint = hint;

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.new_trip_search_location, container, false);
        final TextInputLayout textInputLayout = rootView.findViewById(R.id.textInputLayout);
        final EditText editText = rootView.findViewById(R.id.editText);
        final ListView listView = rootView.findViewById(R.id.listView);

        // A null hint keeps the hint declared on the EditText itself.
        textInputLayout.setHint(hint == null ? editText.getHint() : hint);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Items that do not convert give null, which is the case getView draws in bold, and a
            // tap on them is ignored.
            final SearchLocation newSearchLocation = MainTool.convertTo(items.get(position), SearchLocation.class);
            if (newSearchLocation != null) {
                // Stored locally before the callback, in the same repository onInvalidate reads
                // its recent locations from.
                Main.appDatabase.locationRepo().insert(newSearchLocation);

                if (onSelectLocation != null)
                    onSelectLocation.onSelectLocation(newSearchLocation);

                dismiss();
            }
        });

        listView.setAdapter(baseAdapter = new BaseAdapter() {
            private final Context context = bestDialogFragment.requireContext();
            // 8dp converted to pixels once per adapter, e.g. 16 px at a display density of 2.0.
            private final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.getResources().getDisplayMetrics());

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids come from hashCode, so two equal items get the same id.
                return getItem(position).hashCode();
            }

            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();

                // The redraw is posted to the ListView so it happens after the change is
                // processed.
                listView.post(listView::invalidate);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final SearchLocation fullSearchLocation = MainTool.convertTo(getItem(position), SearchLocation.class);

                // Each row gets a new TextView; convertView is ignored.
                TextView textView = new TextView(bestDialogFragment.requireContext());

                // Convertible items show their text field in normal style; anything else shows
                // toString() in bold, which is how the header string appears.
                textView.setText((fullSearchLocation != null ? fullSearchLocation.text : getItem(position).toString()));
                textView.setTypeface(null, fullSearchLocation != null ? Typeface.NORMAL : Typeface.BOLD);
                textView.setPadding(padding, padding, padding, padding);
                textView.setLayoutParams(MainTool.View.MP_WC);

                return textView;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();

                // Three characters or fewer clears the search results but still shows the recent
                // locations; e.g. "abc" lists only recent locations, while "abcd" sends a query.
                if (text.length() <= 3)
                    onInvalidate(new ArrayList<>());
                else
                    API.LocationNew.findByTextWithCenterFocus(new API.Wrapper<>(new FindByTextWithCenterFocus(text, new FindByTextWithCenterFocus.Focus((float) Main.LAT, (float) Main.LON)), result -> {
                        // A reply to an older query is dropped, so it cannot overwrite the list
                        // of the current text.
                        if (text.equals(editText.getText().toString().trim()))
                            onInvalidate(Arrays.asList(result));
                    }, null));
            }
        });

        // With no start point the list opens with recent locations only. With one, setText fires
        // the watcher, which runs the same path as typing.
        if (startPoint == null)
            onInvalidate(new ArrayList<>());
        else {
            editText.setText(startPoint.text);
            editText.requestFocus();
        }

        return rootView;
    }

    /**
     * Builds the list from the given results, then, when the repository returns any, adds a header
     * with their count and those locations. For example, 2 results and 3 recent locations give 6
     * rows: result, result, header, recent, recent, recent.
     */
    private void onInvalidate(List<SearchLocation> items) {
        final SearchLocation[] lastLocations = Main.appDatabase.locationRepo().getLastLocationByLanguage(Locale.getDefault().getLanguage(), LAST_ADDRESSES_LIMIT);
        final String description = bestDialogFragment.requireContext().getString(R.string.last_locations_format, lastLocations.length);

        final ArrayList<Object> tmpList = new ArrayList<>(items);

        if (lastLocations.length > 0) {
            tmpList.add(description);

            tmpList.addAll(Arrays.asList(lastLocations));
        }

        this.items.replacedAll(tmpList);
        // Needs baseAdapter, which is assigned in onCreateView before any call to this method.
        baseAdapter.notifyDataSetChanged();
    }

    @Override
    public int getWidthForDialog() {
        final DisplayMetrics displayMetrics = bestDialogFragment.requireContext().getResources().getDisplayMetrics();
        // The dialog is 90% of the screen width, e.g. 972 px on a 1080 px wide display.
        return (int) (displayMetrics.widthPixels * 0.9);
    }
}
