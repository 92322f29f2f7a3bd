/*
 * Collects a new trip's route, departure time, payment type, price and comment, and sends it to
 * the server. Chosen values live in view tags: each location label holds its SearchLocation, the
 * spinner holds the planned Date, and the payment container holds the selected card view. A text
 * watcher on both location labels requests an average price once both tags are set, and fills the
 * price field if it is blank. The save menu item reads those tags in onCreateTrip. initViews must
 * run before anything else in onCreate, and the watchers must be attached before initFromIntent.
 */
package com.mitato.vamos.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;

import com.mitato.vamos.R;
import com.mitato.vamos.dialog.ChangeCurrencyDialog;
import com.mitato.vamos.dialog.NotificationTripAction;
import com.mitato.vamos.dialog.NotificationVehicleCreate;
import com.mitato.vamos.dialog.best.FindLocationDialog;
import com.mitato.vamos.dialog.best.SelectDateDialog;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.CurrencyDto;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.output.AveragePrice;
import com.mitato.vamos.model.output.NewTripRequest;
import com.mitato.vamos.tool.API;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class NewTrip extends MainActivity
{
    public static int REQUEST_CREATE = 1;

    private TextView
        departureView,
        arrivalView,
        priceView,
        currencyView;

    private EditText commentView;
    private Spinner departureTimeView;
    private LinearLayout typePaymentContainerView;

    // The callback waiting for the first location update, if any; it is removed at destroy.
    private Main.LocationCallback locationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_trip);

        initViews();

        // Without a stored profile currency the code is null, so the currency dialog opens at once
        // and its pick is written to the currency label.
        CurrencyDto defaultCurrencyDto = com.mitato.vamos.fragment.main.Profile.getCurrency();
        String defaultCurrencyCode = defaultCurrencyDto != null ? defaultCurrencyDto.code : null;

        if(defaultCurrencyCode == null)
            ChangeCurrencyDialog.getInstance(getSupportFragmentManager(), currencyDto -> currencyView.setText(currencyDto.code)).show();

        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));

        // Runs after either location label changes. Both tags must already be set; otherwise
        // requireNonNull throws, the catch below swallows it, and no request is sent.
        final TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    SearchLocation departureLocation = Objects.requireNonNull((SearchLocation) departureView.getTag());
                    SearchLocation arrivalLocation = Objects.requireNonNull((SearchLocation) arrivalView.getTag());

                    API.Trip.averagePrice(new AveragePrice(departureLocation, arrivalLocation), average ->
                    {
                        // The average is written only into a blank price field, so a later route
                        // change never overwrites a price the user typed.
                        if(priceView.getText().toString().trim().isEmpty())
                        {
                            // Formats to two decimals and swaps a comma for a dot: 12.5 becomes
                            // "12,50" in a comma locale and then "12.50", which Float.parseFloat
                            // in onCreateTrip accepts.
                            String price = String.format(Locale.getDefault(), "%.2f", average).replaceAll(",", ".");
                            priceView.setText(price);
                        }
                    }, e -> Txt.failed(getApplicationContext(), e));
                }
                catch(Exception e)
                {
                    // Ignored until both locations are selected
                }
            }
        };

        // One listener serves both labels; the view id decides which label the dialog fills and
        // which title it shows.
        View.OnClickListener locationClickListener = view ->
        {
            final boolean isDeparture = view.getId() == R.id.departure;

            final TextView targetView = isDeparture ? departureView : arrivalView;

            final String title = getString(isDeparture ? R.string.input_departure_string : R.string.input_arrival_string);

            // The current tag is passed, so the dialog gets the location already chosen, or null
            // on first use.
            FindLocationDialog.getInstance(getSupportFragmentManager(), title, (SearchLocation) (isDeparture ? departureView : arrivalView).getTag(), searchLocation ->
            {
                // The tag is set before the text because setText fires the text watcher, which
                // reads both tags.
                targetView.setTag(searchLocation);
                targetView.setText(searchLocation.text);

                runOnUiThread(() -> MainTool.hideKeyboard(this));
            }).show();
        };

        departureView.addTextChangedListener(textWatcher);
        arrivalView.addTextChangedListener(textWatcher);
        // The points of the intent are set after the watchers (the arrival's tag before its text), so
        // they also fetch the average price.
        initFromIntent();

        departureView.setOnClickListener(locationClickListener);
        arrivalView.setOnClickListener(locationClickListener);

        // Two fixed rows: row 0 is "right now", and row 1 shows the planned Date from the
        // spinner's tag, or a placeholder label until one is picked.
        departureTimeView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return 2;
            }

            @Override
            public String getItem(int position)
            {
                if(position == 0)
                    return getString(R.string.right_now);

                Date date = (Date) departureTimeView.getTag();

                // The Date is converted from milliseconds to whole seconds before formatting; for
                // example, 90,500 ms gives 90.
                return date != null ? MainTool.Datetime.getDateStringFromTimestamp((int) (date.getTime() / 1000L), null) : getString(R.string.planned);
            }

            @Override
            public long getItemId(int position)
            {
                // Ids come from the row's label, so row 1's id changes whenever a new date is
                // picked.
                return getItem(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Converts 12dp to pixels for the current screen; at a density of 2.0 this gives
                // 24 px.
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);

                // A fresh TextView is built on every call; convertView is not reused.
                TextView textView = new TextView(getApplicationContext());
                textView.setLayoutParams(MainTool.View.MP_WC);
                textView.setText(getItem(position));
                textView.setTextColor(Color.BLACK);
                textView.setPadding(padding, padding, padding, padding);

                return textView;
            }
        });
        departureTimeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            private final BaseAdapter baseAdapter;

            // Starts at -1 so the spinner's first selection callback, for row 0, is still handled.
            private int lastPosition = -1;

            {
                baseAdapter = (BaseAdapter) departureTimeView.getAdapter();
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Repeated callbacks for the row already handled are ignored, so the date dialog
                // is not reopened.
                if(lastPosition == position)
                    return;

                lastPosition = position;

                // Any earlier date is dropped on every change. Switching back to "right now"
                // therefore sends no departure time, and row 1 shows its placeholder until a new
                // date arrives.
                departureTimeView.setTag(null);
                baseAdapter.notifyDataSetChanged();

                // Only row 1 opens the date picker. Until the dialog delivers a date the tag stays
                // null, and onCreateTrip rejects a save while row 1 is selected.
                if(position == 1)
                    SelectDateDialog.getInstance(getSupportFragmentManager(), date ->
                    {
                        departureTimeView.setTag(date);
                        baseAdapter.notifyDataSetChanged();
                    }).show();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // Payment options are the children of the payment container. Each child is a FrameLayout
        // whose first child is a CardView, and the child's own tag holds the payment type string.
        View.OnClickListener typePaymentClickListener = new View.OnClickListener()
        {
            private final int colorUnselected;
            private final int colorSelected;

            private final View priceContainerView;

            {
                Resources resources = getResources();

                colorUnselected = resources.getColor(R.color.colorWhite);
                colorSelected = resources.getColor(R.color.colorLightGray);

                priceContainerView = findViewById(R.id.priceContainer);
            }

            @Override
            public void onClick(View v)
            {
                // The container's tag remembers the selected child, so its card can be reset to
                // the unselected colour before the new one is highlighted.
                View selectedView = (View) typePaymentContainerView.getTag();

                if(selectedView != null)
                    ((CardView) ((FrameLayout) selectedView).getChildAt(0)).setCardBackgroundColor(colorUnselected);

                ((CardView) ((FrameLayout) v).getChildAt(0)).setCardBackgroundColor(colorSelected);

                typePaymentContainerView.setTag(v);

                // The "free" type hides the price input, matching onCreateTrip, which sets the
                // price to 0 for it.
                priceContainerView.setVisibility(v.getTag().equals("free") ? View.GONE : View.VISIBLE);
            }
        };

        for(int i = 0; i < typePaymentContainerView.getChildCount(); i++)
            typePaymentContainerView.getChildAt(i).setOnClickListener(typePaymentClickListener);

        // Sets the profile's currency code, or null when none was found; in that case the dialog
        // opened above writes the code once one is picked.
        currencyView.setText(defaultCurrencyCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.save)
            onCreateTrip();

        if(item.getItemId() == android.R.id.home)
            finish();

        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.new_trip, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // A callback still waiting for its update would keep this screen reachable from Main.
        if(Main.instance != null)
            Main.instance.locationCallbacks.remove(locationCallback);

        super.onDestroy();
    }

    /**
     * Applies the optional "departure" and "arrival" SearchLocation extras. Without a departure it
     * waits for the first location update from Main and fills the departure from a location
     * lookup.
     */
    private void initFromIntent()
    {
        Intent intent = getIntent();

        if(intent == null)
            return;

        SearchLocation defaultDeparture = (SearchLocation) intent.getSerializableExtra("departure");

        if(defaultDeparture != null)
        {
            // Here the text is set before the tag, so the watcher run by this setText finds no
            // departure tag and sends no request.
            departureView.setText(defaultDeparture.text);
            departureView.setTag(defaultDeparture);
        }
        else
        {
            locationCallback = new Main.LocationCallback()
            {
                @Override
                public void onChangeLocation(Location location)
                {
                    // The callback removes itself on the first update, so the lookup runs only
                    // once per screen.
                    Main.instance.locationCallbacks.remove(this);

                    API.Info.findLocation(null, location, locations ->
                    {
                        // Only the first lookup result is used; an empty result leaves the
                        // departure untouched.
                        SearchLocation searchLocation = locations.length > 0 ? locations[0] : null;

                        // The lookup result is applied only if the user has not picked a departure
                        // in the meantime. The tag is set before the text, so the text watcher
                        // sees the new location.
                        if(searchLocation != null && departureView.getTag() == null)
                        {
                            departureView.setTag(searchLocation);
                            departureView.setText(searchLocation.text);
                        }
                    }, null);
                }
            };
            Main.instance.locationCallbacks.add(locationCallback);
        }

        SearchLocation defaultArrival = (SearchLocation) intent.getSerializableExtra("arrival");

        if(defaultArrival != null)
        {
            arrivalView.setTag(defaultArrival);
            arrivalView.setText(defaultArrival.text);
        }
    }

    /**
     * Validates input and sends the trip. Each check throws an Exception whose message is the text
     * for the user, and the final catch passes it to Txt.failed.
     */
    private void onCreateTrip()
    {
        try
        {
            SearchLocation departureLocation = (SearchLocation) departureView.getTag();
            SearchLocation arrivalLocation = (SearchLocation) arrivalView.getTag();

            if(departureLocation == null || arrivalLocation == null)
                throw new Exception("Select departure and arrival point!");

            // The lambda fills the request's payment, price, departure and comment, throwing on
            // the first missing or invalid value.
            NewTripRequest newTripRequest = new NewTripRequest(departureLocation, arrivalLocation).self(self ->
            {
                View selectedView = (View) typePaymentContainerView.getTag();

                if(selectedView == null)
                    throw new Exception("Select payment!");

                // The payment type comes from the selected card's tag, such as "free".
                self.payment = String.valueOf(selectedView.getTag());

                try
                {
                    if(!self.payment.equals("free"))
                    {
                        try
                        {
                            self.price = Float.parseFloat(priceView.getText().toString());
                        }
                        catch(Throwable ex)
                        {
                            throw new Exception("Input correct price!");
                        }

                        // A paid trip needs a positive price: "0" or "-5" parse but are rejected
                        // here.
                        if(self.price <= 0) throw new Exception("Price must be more that 0 if you payment type is not FREE!");
                    }
                    else
                    {
                        self.price = 0f;
                    }
                }
                catch(Throwable e)
                {
                    // Every failure in the price block, including the messages thrown above, is
                    // rewrapped as an Exception built from Txt.des.
                    throw new Exception(Txt.des(e));
                }

                Date date = (Date) departureTimeView.getTag();

                // Row 0 ("right now") leaves the departure unset; row 1 without a picked date is
                // an error.
                if(date == null && departureTimeView.getSelectedItemPosition() == 1)
                    throw new Exception("Select departure time!");

                // The request carries the departure as whole seconds, the same conversion the
                // spinner label uses.
                if(date != null) self.departure = (int) (date.getTime() / 1000L);

                self.comment = commentView.getText().toString().trim();
            });

            API.Trip.create(newTripRequest, tripDto ->
            {
                // On success the new trip is pushed to Main's trip updater and returned to the
                // caller under the "trip" extra before the screen closes.
                Main.tripDtoUpdater.updateItem(tripDto, true);

                setResult(RESULT_OK, new Intent().putExtra("trip", tripDto));
                finish();
            }, e ->
            {
                // Server error codes pick the follow-up. Code 0 reopens the currency dialog, 20
                // shows the vehicle creation notice, 21 and 40 show an active-trips notice whose
                // action closes this screen, and any other code is reported with Txt.failed.
                switch(e.error)
                {
                    case 0:
                    {
                        ChangeCurrencyDialog.getInstance(getSupportFragmentManager(), currencyDto -> currencyView.setText(currencyDto.code)).show();
                        break;
                    }
                    case 40:
                    case 21:
                    case 20:
                    {
                        if(e.error == 20)
                        {
                            new NotificationVehicleCreate(this).show();

                            break;
                        }

                        // Code 21 picks the driver message and 40 the customer one.
                        new NotificationTripAction(this, getString(e.error == 21 ? R.string.trips_driver_active_trips_action : R.string.trips_customer_active_trips_action), this::finish).show();

                        break;
                    }
                    default:
                    {
                        Txt.failed(getApplicationContext(), e);
                    }
                }
            });
        }
        catch(Throwable e)
        {
            Txt.failed(this, e);
        }
    }

    /**
     * Must run before anything in onCreate touches these fields.
     */
    private void initViews()
    {
        departureView = findViewById(R.id.departure);
        arrivalView = findViewById(R.id.arrival);
        departureTimeView = findViewById(R.id.departureTime);
        typePaymentContainerView = findViewById(R.id.typePaymentContainer);
        priceView = findViewById(R.id.price);
        currencyView = findViewById(R.id.currency);

        commentView = findViewById(R.id.comment);
    }
}
