/*
 * Lets the user manage their vehicles in one activity whose pager holds three fixed pages: a form
 * for a new vehicle, the catalog list, and an edit form. The catalog loads the list from
 * API.Vehicle. Tapping a row hands that vehicle to the Edit page, and the add menu item opens the
 * New page. Both forms write into a MutableVehicle, and after a successful server call they push
 * the result back into the catalog through addVehicle and return to page 1. Page changes go
 * through requestFocus, which also swaps the title and visible menu items, and menu taps are
 * forwarded to the fragment on the current page. A back handler installed on the activity turns
 * Back on a form page into a return to the catalog.
 */
package com.mitato.vamos.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.mitato.vamos.R;
import com.mitato.vamos.dialog.PhotoChooser;
import com.mitato.vamos.dialog.best.DriverDataDialog;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.QuickAlertDialog;
import com.mitato.vamos.model.input.FileDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.output.FindRootVehicle;
import com.mitato.vamos.model.output.MutableVehicle;
import com.mitato.vamos.state.VehicleState;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.MediaInterceptor;
import com.mitato.vamos.tool.Tool;
import com.mitato.vamos.view.CustomViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import okhttp3.Call;

/**
 * Hosts the three pages and owns the state they share: the fragment instances, the menu items
 * whose visibility follows the current page, and the back handler.
 */
public class Vehicles extends MainActivity {

    /**
     * Each page fragment is created once with the activity. getFragmentByPosition hands out these
     * same instances, so pages can reach each other directly and call methods such as onDraw and
     * addVehicle.
     */
    private final Item.New newFragment = new Item.New();
    private final Item.Edit editFragment = new Item.Edit();
    private final Item.Catalog catalogFragment = new Item.Catalog();
    private CustomViewPager viewPager;
    /**
     * Kept from onCreateOptionsMenu so invalidateMenuPage can toggle items later; they stay null
     * until the menu is first created.
     */
    public Menu menu;
    public MenuItem menuAddItem;
    public MenuItem menuDocItem;
    public MenuItem menuCommitItem;

    /**
     * Set by the catalog when it opens a form page. onBackPressed asks it first, and it stays
     * installed until another one replaces it.
     */
    MainActivity.BackHandler backHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to MainActivity; the pager is always built from the three
        // fragment instances held in the fields.
        super.onCreate(null);

        setContentView(R.layout.vehicles);

        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        // Colors the action bar with the dark primary color and shows the up arrow, whose tap
        // onOptionsItemSelected turns into Back.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewPager);
        // Pager pages come from getFragmentByPosition, so position 0 is New, 1 is Catalog and 2 is
        // Edit.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return getFragmentByPosition(position);
            }

            @Override
            public int getCount() {
                // Must match the three cases of getFragmentByPosition; any larger count would make
                // it throw.
                return 3;
            }
        });
        // With three pages, a limit of two or more keeps every page's view alive, so switching
        // pages never rebuilds a fragment's view and the New form keeps its input.
        viewPager.setOffscreenPageLimit(3);
        // After this point the code changes pages only through requestFocus, which keeps the menu
        // in step with the page shown.
        viewPager.setPagingEnabled(false);
        // Starts on the catalog; onCreateOptionsMenu later shows the matching catalog menu.
        viewPager.setCurrentItem(1);
    }

    /**
     * Maps a pager index to its fragment instance, and any index outside 0 to 2 throws a
     * RuntimeException. Fragments use it to reach each other; for example, position 1 is used to
     * add a saved vehicle to the catalog.
     */
    public Item getFragmentByPosition(int position) {
        switch (position) {
            case 0:
                return newFragment;
            case 1:
                return catalogFragment;
            case 2:
                return editFragment;
            default:
                throw new RuntimeException();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu tap goes first to the fragment on the current page, so each page acts only on
        // the items it shows; the home arrow is then treated as Back.
        getFragmentByPosition(viewPager.getCurrentItem()).onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A null handler, or one returning true, lets the normal Back run. A handler returning
        // false has already moved to the catalog and consumes the press. The handler stays
        // installed: after Edit returns to the catalog, a later Back sees page 1, gets true, and
        // the default Back runs.
        if (backHandler == null || backHandler.onBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu and its items are stored before invalidateMenuPage runs, because that method
        // reads them.
        this.menu = menu;
        menuInflater.inflate(R.menu.vehicles, menu);

        menuDocItem = menu.findItem(R.id.doc);
        menuAddItem = menu.findItem(R.id.add);
        menuCommitItem = menu.findItem(R.id.commit);

        // The activity opens on page 1, so the first menu shows the catalog items: doc and add
        // visible, commit and the edit group hidden.
        invalidateMenuPage(1);

        return true;
    }

    // Page 0 - new vehicle, page 1 - catalog, page 2 - editing
    private void invalidateMenuPage(int page) {
        // Needs onCreateOptionsMenu to have run, since it dereferences the stored menu items. Both
        // form pages show commit and hide doc and add; only page 2 also shows the edit group. A
        // page outside 0 to 2 leaves the title and menu unchanged.
        switch (page) {
            case 0:
                setTitle(getString(R.string.vehicles_title_new));
                menuDocItem.setVisible(false);
                menuAddItem.setVisible(false);
                menuCommitItem.setVisible(true);
                menu.setGroupVisible(R.id.edit, false);
                break;
            case 1:
                setTitle(getString(R.string.vehicles_title_list));
                menuDocItem.setVisible(true);
                menuAddItem.setVisible(true);
                menuCommitItem.setVisible(false);
                menu.setGroupVisible(R.id.edit, false);
                break;
            case 2:
                setTitle(getString(R.string.vehicles_title_edit));
                menuDocItem.setVisible(false);
                menuAddItem.setVisible(false);
                menuCommitItem.setVisible(true);
                menu.setGroupVisible(R.id.edit, true);
                break;
        }
    }

    /**
     * Moves the pager and then redraws the title and menu for that page, so callers pass 0, 1 or 2
     * and must call it only after the menu exists.
     */
    public void requestFocus(int page) {
        viewPager.setCurrentItem(page);
        invalidateMenuPage(page);
    }

    /**
     * Base for the three pages; each page reaches the hosting activity through getSuperActivity.
     */
    public abstract static class Item extends Fragment {

        /**
         * Casts the host to Vehicles. requireActivity throws IllegalStateException when the
         * fragment is not attached, so a callback that arrives after detachment fails here.
         */
        protected final Vehicles getSuperActivity() {
            return (Vehicles) requireActivity();
        }

        /**
         * Form for registering a vehicle. The vehicle's root is found through a chain of spinners,
         * each answered by API.Vehicle.find. Year, color, options, photos, registration and number
         * go straight into mutableVehicle, and the commit item sends it through createVehicle.
         */
        public static class New extends Item {

            /**
             * Resets the whole form to a fresh MutableVehicle. It is built in onRootViewCreated
             * and runs both at start and after a successful create.
             */
            private Runnable invalidator;
            private MediaInterceptor mediaInterceptor;
            /**
             * Collects the form's values as the user edits; replaced by a new object each time the
             * invalidator runs.
             */
            private MutableVehicle mutableVehicle = new MutableVehicle();
            private LinearLayout photoList;
            private CardView registrationContainer;
            private TextView numberView;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public View onCreateView(LayoutInflater inflater,
                                     @Nullable ViewGroup container,
                                     Bundle savedInstanceState) {
                View rootView = inflater.inflate(R.layout.vehicles_new, container, false);

                // Created before the listeners are wired so the photo and registration choosers
                // can send their requests through it. onActivityResult and
                // onRequestPermissionsResult feed it the results.
                mediaInterceptor = new MediaInterceptor(this);
                onRootViewCreated(rootView);

                return rootView;
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // The activity forwards menu taps here while this page is current, so commit
                // submits this form.
                if (item.getItemId() == R.id.commit) {
                    createVehicle();
                }

                return super.onOptionsItemSelected(item);
            }

            /**
             * Tints the registration icon and text with one color and sets the text. Gray marks no
             * usable upload, and the primary dark color marks a finished one.
             */
            private void onDrawRegistrationForm(@ColorRes int color, String text) {
                int primaryColor = requireContext().getResources().getColor(color);
                ImageView imageView = registrationContainer.findViewById(R.id.regIcon);
                TextView textView = registrationContainer.findViewById(R.id.regText);
                imageView.setColorFilter(primaryColor);
                textView.setTextColor(primaryColor);
                textView.setText(text);
            }

            @SuppressWarnings("unchecked")
            @SuppressLint("ClickableViewAccessibility")
            private void onRootViewCreated(View rootView) {
                CardView typeContainerView = rootView.findViewById(R.id.typeContainer);
                CardView brandContainerView = rootView.findViewById(R.id.brandContainer);
                CardView modelContainerView = rootView.findViewById(R.id.modelContainer);
                CardView seatsContainerView = rootView.findViewById(R.id.seatsContainer);
                RelativeLayout vehicleContainerView = rootView.findViewById(R.id.vehicleContainer);

                // Choices returned by the server for each step of the vehicle lookup; each list is
                // replaced whenever the step above it changes.
                FastCollection<String> typesList = new FastCollection<>();
                FastCollection<String> brandsList = new FastCollection<>();
                FastCollection<String> modelsList = new FastCollection<>();
                FastCollection<Integer> seatsList = new FastCollection<>();

                // Shown at spinner position 0 to mean that nothing has been picked yet.
                String placeholderString = getString(R.string.empty);
                // Converts 12 dp to whole pixels for the padding of every spinner row. On a screen
                // of density 2.0 this gives 24 px; at density 1.5 it gives 18 px.
                int itemPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        12,
                        getSuperActivity().getResources().getDisplayMetrics()));
                // Shared query object for all lookup steps. Each step fills its own field and
                // clears every field below it, so one find call returns the choices for the next
                // step, or the root id once seats are set.
                FindRootVehicle findRootVehicle = new FindRootVehicle();

                // Each selection narrows the lookup: type -> brand -> model -> seats -> root id
                Spinner seatsSpinner = seatsContainerView.findViewById(R.id.spinner);
                // Last step of the lookup: turns the picked seat count into the root id of the
                // vehicle.
                AdapterView.OnItemSelectedListener seatsListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        onFinal(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Treats a cleared selection like a new pick at the current position,
                        // which hides the section below.
                        onFinal(seatsSpinner.getSelectedItemPosition());
                    }

                    private void onFinal(int position) {
                        // The vehicle details are hidden first, so they stay hidden whenever no
                        // root id has been found for the current choice.
                        vehicleContainerView.setVisibility(View.GONE);

                        // Position 0 is the placeholder and -1 means no selection; neither starts
                        // a lookup.
                        if (position <= 0) {
                            return;
                        }

                        // The adapter shifts every real entry down by one to make room for the
                        // placeholder, so position 3 reads seatsList index 2.
                        findRootVehicle.seats = seatsList.get(position - 1);
                        // Type, brand, model and seats are all set at this point, so this find
                        // answers with the root id.
                        API.Vehicle.find(findRootVehicle, element -> {
                            // A missing response and one that does not convert to an id both
                            // give a null rootId.
                            Integer rootId = MainTool.Json.toObjectSafety(element, Integer.class);

                            // Throwing here skips both showing the vehicle details and setting
                            // root below.
                            if (rootId == null) {
                                throw new Exception("Not found VehicleRootID!");
                            }

                            // Details appear only once a root id exists for the chosen seats.
                            vehicleContainerView.setVisibility(View.VISIBLE);

                            if (mutableVehicle != null) {
                                // The root id is the only value the lookup chain writes into the
                                // vehicle, and createVehicle sends whatever root was set last.
                                mutableVehicle.root = rootId;
                            }
                        }, e -> {
                            // A failed lookup shows the error and moves the spinner back to the
                            // placeholder.
                            Txt.failed(requireContext(), e);
                            seatsSpinner.setSelection(0);
                        });
                    }
                };
                seatsSpinner.setOnItemSelectedListener(seatsListener);
                seatsSpinner.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        // One extra row for the placeholder at position 0, so an empty list still
                        // gives one row.
                        return seatsList.size() + 1;
                    }

                    @Override
                    public String getItem(int position) {
                        return getRealItem(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Ids come from the shown text, so the placeholder's id is the hash of the
                        // placeholder string.
                        return getItem(position).hashCode();
                    }

                    private String getRealItem(int position) {
                        // Undoes the placeholder shift: position 0 gives -1 and the placeholder,
                        // and position 1 gives the first seat count.
                        int realPosition = position - 1;
                        if (realPosition < 0) {
                            return placeholderString;
                        } else {
                            return String.valueOf(seatsList.get(realPosition));
                        }
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A new row view is built on every call; convertView is ignored.
                        TextView textView = new TextView(getContext());
                        textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                        textView.setLayoutParams(MainTool.View.MP_WC);
                        textView.setText(getItem(position));
                        return textView;
                    }
                });

                Spinner modelsSpinner = modelContainerView.findViewById(R.id.spinner);
                AdapterView.OnItemSelectedListener modelsListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        onFinal(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        onFinal(modelsSpinner.getSelectedItemPosition());
                    }

                    // Picking a model makes the seat list and any root id outdated, so both
                    // sections below are hidden before the new lookup.
                    private void onFinal(int position) {
                        seatsContainerView.setVisibility(View.GONE);
                        vehicleContainerView.setVisibility(View.GONE);

                        if (position <= 0) {
                            return;
                        }

                        findRootVehicle.model = modelsList.get(position - 1);
                        // Clearing seats makes the next find return the seat counts for this type,
                        // brand and model instead of a root id.
                        findRootVehicle.seats = null;
                        API.Vehicle
                                .find(findRootVehicle, element -> {
                                    // The response is read as an array of seat counts and replaces
                                    // the whole list before the adapter is told.
                                    seatsList.replacedAll(Arrays.asList(
                                            MainTool.Json.toObject(element,
                                                    Integer[].class)));
                                    ((BaseAdapter) seatsSpinner.getAdapter()).notifyDataSetChanged();
                                    // Back to the placeholder, so the user has to pick a seat
                                    // count again for the new model.
                                    seatsSpinner.setSelection(0);
                                    seatsContainerView.setVisibility(View.VISIBLE);
                                }, e -> {
                                    Txt.failed(requireContext(), e);
                                    // A failed lookup resets the model spinner to the placeholder.
                                    modelsSpinner.setSelection(0);
                                });
                    }
                };
                modelsSpinner.setOnItemSelectedListener(modelsListener);
                modelsSpinner.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return modelsList.size() + 1;
                    }

                    @Override
                    public String getItem(int position) {
                        return getRealItem(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Ids come from the shown text, as in the other lookup adapters.
                        return getRealItem(position).hashCode();
                    }

                    private String getRealItem(int position) {
                        int realPosition = position - 1;
                        if (realPosition < 0) {
                            return placeholderString;
                        } else {
                            return modelsList.get(realPosition);
                        }
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView textView = new TextView(getContext());
                        textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                        textView.setLayoutParams(MainTool.View.MP_WC);
                        textView.setText(getItem(position));
                        return textView;
                    }
                });

                Spinner brandsSpinner = brandContainerView.findViewById(R.id.spinner);
                AdapterView.OnItemSelectedListener brandsListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        onFinal(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        onFinal(brandsSpinner.getSelectedItemPosition());
                    }

                    private void onFinal(int position) {
                        // Picking a brand hides everything below it until the new model list
                        // arrives.
                        modelContainerView.setVisibility(View.GONE);
                        seatsContainerView.setVisibility(View.GONE);
                        vehicleContainerView.setVisibility(View.GONE);

                        if (position <= 0) {
                            return;
                        }

                        findRootVehicle.brand = brandsList.get(position - 1);
                        // Model and seats are cleared so that the query asks for the models of
                        // this brand.
                        findRootVehicle.model = null;
                        findRootVehicle.seats = null;
                        API.Vehicle
                                .find(findRootVehicle, element -> {
                                    // The model names replace the old list before the adapter
                                    // redraws.
                                    modelsList.replacedAll(Arrays.asList(
                                            MainTool.Json.toObject(element,
                                                    String[].class)));
                                    ((BaseAdapter) modelsSpinner.getAdapter()).notifyDataSetChanged();
                                    // Resetting to the placeholder makes the user pick a model
                                    // from the new list.
                                    modelsSpinner.setSelection(0);
                                    modelContainerView.setVisibility(View.VISIBLE);
                                }, e -> {
                                    Txt.failed(requireContext(), e);
                                    brandsSpinner.setSelection(0);
                                });
                    }
                };
                brandsSpinner.setOnItemSelectedListener(brandsListener);
                brandsSpinner.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return brandsList.size() + 1;
                    }

                    @Override
                    public String getItem(int position) {
                        return getRealItem(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return getRealItem(position).hashCode();
                    }

                    private String getRealItem(int position) {
                        int realPosition = position - 1;
                        if (realPosition < 0) {
                            return placeholderString;
                        } else {
                            return brandsList.get(realPosition);
                        }
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView textView = new TextView(getContext());
                        textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                        textView.setLayoutParams(MainTool.View.MP_WC);
                        textView.setText(getItem(position));
                        return textView;
                    }
                });

                Spinner typeSpinner = typeContainerView.findViewById(R.id.spinner);
                AdapterView.OnItemSelectedListener typeListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        onFinal(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        onFinal(typeSpinner.getSelectedItemPosition());
                    }

                    private void onFinal(int position) {
                        // A new type makes every later step outdated, so all lower sections are
                        // hidden first.
                        brandContainerView.setVisibility(View.GONE);
                        modelContainerView.setVisibility(View.GONE);
                        seatsContainerView.setVisibility(View.GONE);
                        vehicleContainerView.setVisibility(View.GONE);

                        if (position <= 0) {
                            return;
                        }

                        // Starts a fresh lookup: the type is set and brand, model and seats are
                        // cleared.
                        findRootVehicle.type = typesList.get(position - 1);
                        findRootVehicle.brand = null;
                        findRootVehicle.model = null;
                        findRootVehicle.seats = null;
                        // The answer is the list of brands for this type. On success the brand
                        // section appears with its placeholder selected.
                        API.Vehicle.find(findRootVehicle, element -> {
                            brandsList.replacedAll(Arrays.asList(
                                    MainTool.Json.toObject(element,
                                            String[].class)));
                            ((BaseAdapter) brandsSpinner.getAdapter()).notifyDataSetChanged();
                            brandsSpinner.setSelection(0);
                            brandContainerView.setVisibility(View.VISIBLE);
                        }, e -> {
                            Txt.failed(requireContext(), e);
                            typeSpinner.setSelection(0);
                        });
                    }
                };
                typeSpinner.setOnItemSelectedListener(typeListener);
                typeSpinner.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return typesList.size() + 1;
                    }

                    @Override
                    public String getItem(int position) {
                        return getRealItem(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return getItem(position).hashCode();
                    }

                    @Override
                    public void notifyDataSetChanged() {
                        // Before each redraw the types are passed through a membership test on
                        // VehicleState.Type.items, the same map getRealItem uses to find each
                        // type's label.
                        typesList.filtered(VehicleState.Type.items::containsKey);

                        super.notifyDataSetChanged();
                    }

                    private String getRealItem(int position) {
                        int realPosition = position - 1;
                        if (realPosition < 0) {
                            return placeholderString;
                        } else {
                            // A type maps to a string resource for its label; a type with no entry
                            // in the map shows the placeholder text.
                            Integer typeNameRes = VehicleState.Type.items.get(typesList.get(realPosition));
                            return typeNameRes != null ? getString(typeNameRes) : placeholderString;
                        }
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView textView = new TextView(getContext());
                        textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                        textView.setLayoutParams(MainTool.View.MP_WC);
                        textView.setText(getItem(position));
                        return textView;
                    }
                });

                CardView yearContainer = rootView.findViewById(R.id.yearContainer);
                Spinner yearSpinner = yearContainer.findViewById(R.id.spinner);
                yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        // The adapter's items are Integer years, so the selected item is cast
                        // straight to Integer.
                        Integer year = (Integer) yearSpinner.getSelectedItem();

                        if (mutableVehicle != null) {
                            mutableVehicle.year = year;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                yearSpinner.setAdapter(new BaseAdapter() {

                    // One entry per year from 1960 through the current year, oldest first. For a
                    // current year Y there are Y - 1960 + 1 entries, and the newest sits at
                    // position Y - 1960.
                    private final ArrayList<Integer> items = new ArrayList<Integer>() {
                        {
                            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
                            for (int i = 1960; i <= currentYear; i++) {
                                add(i);
                            }
                        }
                    };

                    {
                        // Posting waits until the spinner has this adapter, then selects the last
                        // position, which is the current year.
                        yearContainer.post(() -> yearSpinner.setSelection(getCount() - 1));
                    }

                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Integer getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // The year itself serves as the row id.
                        return getItem(position);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Year rows are built fresh on each call and use the activity as their
                        // context.
                        TextView textView = new TextView(getSuperActivity());
                        textView.setText(String.valueOf(getItem(position)));
                        textView.setPadding(itemPadding, itemPadding, itemPadding, itemPadding);
                        textView.setLayoutParams(MainTool.View.MP_WC);
                        return textView;
                    }
                });

                CardView colorContainer = rootView.findViewById(R.id.colorContainer);
                Spinner colorSpinner = colorContainer.findViewById(R.id.spinner);
                colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int position,
                                               long id) {
                        // The adapter's items are color strings, and String.valueOf turns the
                        // selected one into the stored color.
                        String color = String.valueOf(colorSpinner.getSelectedItem());

                        if (mutableVehicle != null) {
                            mutableVehicle.color = color;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                colorSpinner.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        // Lists every color in VehicleState.Color.items in order, so a position
                        // here is also an index into that list.
                        return VehicleState.Color.items.size();
                    }

                    @Override
                    public String getItem(int position) {
                        return VehicleState.Color.items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return getItem(position).hashCode();
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Holder holder;

                        // A recycled row carries its Holder as a tag, so only a new row inflates
                        // the layout.
                        if (convertView == null) {
                            holder = new Holder();
                        } else {
                            holder = (Holder) convertView.getTag();
                        }

                        holder.onDraw(getItem(position));
                        // The tag is set on every call so the returned view can be reused next
                        // time.
                        holder.rootView.setTag(holder);

                        return holder.rootView;
                    }

                    // Row showing one color swatch; its layout is inflated once per holder in the
                    // initializer.
                    class Holder extends MainTool.ViewHolder<String> {

                        final View rootView;
                        final CardView colorView;
                        final TextView textView;

                        {
                            rootView = View.inflate(getSuperActivity(), R.layout.vehicles_new_color_item, null);
                            colorView = rootView.findViewById(R.id.color);
                            textView = rootView.findViewById(R.id.text);
                        }

                        @Override
                        protected void onDraw() {
                            // Each stored color is hex digits without the leading '#', which is
                            // added here before parsing. Color.parseColor throws
                            // IllegalArgumentException for text it cannot read.
                            colorView.setCardBackgroundColor(Color.parseColor("#".concat(item)));
                        }
                    }
                });

                // Each of the three option rows toggles one Boolean field of mutableVehicle and
                // redraws itself. The invalidator also calls onDraw to show the defaults of a new
                // vehicle.
                RelativeLayout dSaddleContainer = rootView.findViewById(R.id.dSaddleContainer);
                OptionOnClickListener saddleListener = new OptionOnClickListener() {

                    private final ImageView imageView;
                    private final TextView textView;
                    private final int plainFlags;

                    {
                        imageView = dSaddleContainer.findViewById(R.id.dSaddleIcon);
                        textView = dSaddleContainer.findViewById(R.id.dSaddleText);
                        plainFlags = textView.getPaintFlags();
                    }

                    @Override
                    public void onDraw(boolean b) {
                        imageView.setImageResource(b ? R.drawable.ic_saddle_yes : R.drawable.ic_saddle_no);
                        // plainFlags holds the text's original flags. An option that is off adds
                        // strike-through on top of them, and an option that is on restores them
                        // exactly.
                        textView.setPaintFlags(b ? plainFlags :
                                plainFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    @Override
                    public void onClick(View v) {
                        // A null field is left alone and nothing is redrawn; otherwise the
                        // assignment flips the field and passes its new value to onDraw.
                        if (mutableVehicle != null && mutableVehicle.d_saddle != null) {
                            onDraw(mutableVehicle.d_saddle = !mutableVehicle.d_saddle);
                        }
                    }
                };
                dSaddleContainer.setOnClickListener(saddleListener);

                RelativeLayout dAnimalContainer = rootView.findViewById(R.id.dAnimalContainer);
                OptionOnClickListener animalListener = new OptionOnClickListener() {

                    private final ImageView imageView;
                    private final TextView textView;
                    private final int plainFlags;

                    {
                        imageView = dAnimalContainer.findViewById(R.id.dAnimalIcon);
                        textView = dAnimalContainer.findViewById(R.id.dAnimalText);
                        plainFlags = textView.getPaintFlags();
                    }

                    @Override
                    public void onDraw(boolean b) {
                        imageView.setImageResource(b ? R.drawable.ic_animal_yes : R.drawable.ic_animal_no);
                        textView.setPaintFlags(b ? plainFlags :
                                plainFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    @Override
                    public void onClick(View v) {
                        // Same toggle as the saddle row, on d_animal.
                        if (mutableVehicle != null && mutableVehicle.d_animal != null) {
                            onDraw(mutableVehicle.d_animal = !mutableVehicle.d_animal);
                        }
                    }
                };
                dAnimalContainer.setOnClickListener(animalListener);

                RelativeLayout dSmokingContainer = rootView.findViewById(R.id.dSmokingContainer);
                OptionOnClickListener smokingListener = new OptionOnClickListener() {

                    private final ImageView imageView;
                    private final TextView textView;
                    private final int plainFlags;

                    {
                        imageView = dSmokingContainer.findViewById(R.id.dSmokingIcon);
                        textView = dSmokingContainer.findViewById(R.id.dSmokingText);
                        plainFlags = textView.getPaintFlags();
                    }

                    @Override
                    public void onDraw(boolean b) {
                        imageView.setImageResource(b ? R.drawable.ic_smoking_yes : R.drawable.ic_smoking_no);
                        textView.setPaintFlags(b ? plainFlags :
                                plainFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    @Override
                    public void onClick(View v) {
                        // Same toggle as the saddle row, on d_smoking.
                        if (mutableVehicle != null && mutableVehicle.d_smoking != null) {
                            onDraw(mutableVehicle.d_smoking = !mutableVehicle.d_smoking);
                        }
                    }
                };
                dSmokingContainer.setOnClickListener(smokingListener);

                // Adds a vehicle photo: the chooser yields a source, the interceptor extracts and
                // uploads it, and a row in photoList tracks the upload.
                View photoAdd = rootView.findViewById(R.id.photoAdd);
                photoAdd.setOnClickListener(new View.OnClickListener() {

                    // Created once with the click listener, on the child fragment manager; the
                    // callback runs each time the user picks a source.
                    private final PhotoChooser photoChooser = PhotoChooser.getInstance(getChildFragmentManager(), source -> {
                        // Captured when the source is picked, so an upload that finishes after the
                        // form was reset still adds to the earlier vehicle object.
                        MutableVehicle mv = Objects.requireNonNull(mutableVehicle);
                        // The request uses the name "vehiclePhoto", the same name
                        // MainTool.loadImage uses later to show these photos.
                        MediaInterceptor.Request.Image.Jpg jpg = new MediaInterceptor.Request.Image.Jpg("vehiclePhoto");

                        mediaInterceptor.onRequest(jpg.quick(requireContext(), source), new MediaInterceptor.Completion() {

                            private PhotoItemView photoItem;

                            @Override
                            public void onExtracted(Uri uri) {
                                // Appends a row at the end of photoList, shows the local image
                                // through Glide, and shows the progress bar while the upload runs.
                                photoItem = PhotoItemView.toLayout(photoList, photoList.getChildCount());
                                Glide.with(photoItem.photoView)
                                        .load(uri)
                                        .into(photoItem.photoView);
                                photoItem.progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onUploaded(FileDto file) {
                                // Without a row from onExtracted there is nothing to update, and
                                // the file is not added to the vehicle.
                                if (photoItem == null) {
                                    return;
                                }

                                // The vehicle keeps the uploaded file name, and createVehicle
                                // needs at least one.
                                mv.photos.add(file.file);

                                photoItem.onHandleLikeExist(file.file, viewCancel -> {
                                    // Remove fails when the file is already out of the list, so a
                                    // repeated tap does nothing.
                                    if (!mv.photos.remove(file.file)) {
                                        return;
                                    }

                                    photoList.removeView(photoItem.rootView);
                                });
                            }

                            @Override
                            public void onFailed(Throwable error) {
                                // A failed upload shows the error and drops the row that
                                // onExtracted added, if there is one.
                                Txt.failed(requireContext(), error);

                                if (photoItem != null) {
                                    photoList.removeView(photoItem.rootView);
                                }
                            }
                        });
                    });

                    @Override
                    public void onClick(View v) {
                        photoChooser.show();
                    }
                });
                // Assigned after the click listener is set, which is early enough because the
                // photo callbacks run only after a user action.
                photoList = rootView.findViewById(R.id.photoList);

                CardView numberContainer = rootView.findViewById(R.id.numberContainer);
                // The entered number is read from this view when the form is submitted.
                numberView = numberContainer.findViewById(R.id.value);

                registrationContainer = rootView.findViewById(R.id.registrationContainer);
                registrationContainer.setOnClickListener(new View.OnClickListener() {

                    // Uploads the registration document. While a file is being extracted, or after
                    // a failure, registration is null, so the vehicle never keeps the previous
                    // file.
                    private final PhotoChooser photoChooser = PhotoChooser.getInstance(getChildFragmentManager(), source -> {
                        MutableVehicle mv = Objects.requireNonNull(mutableVehicle);
                        MediaInterceptor.Request.Image.Jpg jpg = new MediaInterceptor.Request.Image.Jpg("vehicleRegistration");

                        mediaInterceptor.onRequest(jpg.quick(requireContext(), source), new MediaInterceptor.Completion() {

                            @Override
                            public void onExtracted(Uri uri) {
                                // A new upload clears the previous file until this one finishes.
                                mv.registration = null;

                                onFinal(false, getString(R.string.file_uploading));
                            }

                            @Override
                            public void onUploaded(FileDto file) {
                                mv.registration = file.file;

                                // Shows the uploaded file name in the primary dark color.
                                onFinal(true, file.file);
                            }

                            @Override
                            public void onFailed(Throwable error) {
                                mv.registration = null;

                                // The failure text from Txt.des is shown in gray.
                                onFinal(false, Txt.des(error));
                            }

                            private void onFinal(boolean isSuccess, String text) {
                                @ColorRes int colorId;

                                if (isSuccess) {
                                    colorId = R.color.colorPrimaryDark;
                                } else {
                                    colorId = R.color.colorGray;
                                }

                                onDrawRegistrationForm(colorId, text);
                            }
                        });
                    });

                    @Override
                    public void onClick(View v) {
                        photoChooser.show();
                    }
                });

                // The first find is sent with an empty query, and its answer fills the type list;
                // picking a type then starts the chain above.
                API.Vehicle.find(findRootVehicle, element -> {
                    typesList.replacedAll(Arrays.asList(
                            MainTool.Json.toObject(element,
                                    String[].class)));
                    ((BaseAdapter) typeSpinner.getAdapter()).notifyDataSetChanged();
                    // Either way the type spinner rests on the placeholder, so no lookup starts
                    // until the user picks.
                    typeSpinner.setSelection(0);
                }, e -> {
                    Txt.failed(requireContext(), e);
                    typeSpinner.setSelection(0);
                });

                // Posted to the root view, so the reset runs on the view's message queue both at
                // creation and when it is called from a network callback.
                invalidator = () -> rootView.post(() -> {
                    // Every field the listeners wrote goes away with the old object.
                    mutableVehicle = new MutableVehicle();
                    if (typeSpinner.getCount() > 0) {
                        // When this changes the selection, the type listener hides all lookup
                        // sections below it.
                        typeSpinner.setSelection(0);
                    }
                    if (yearSpinner.getCount() > 0) {
                        // The year goes back to the newest entry, matching the adapter's own
                        // initial choice.
                        yearSpinner.setSelection(yearSpinner.getCount() - 1);
                    }
                    if (colorSpinner.getCount() > 0) {
                        colorSpinner.setSelection(0);
                    }
                    // Options are redrawn from the defaults of the new MutableVehicle.
                    saddleListener.onDraw(mutableVehicle.d_saddle);
                    animalListener.onDraw(mutableVehicle.d_animal);
                    smokingListener.onDraw(mutableVehicle.d_smoking);
                    // Photo rows, the shown number and the registration state are cleared together
                    // with the vehicle.
                    photoList.removeAllViews();
                    numberView.setText(null);
                    onDrawRegistrationForm(R.color.colorGray,
                            getString(R.string.file_not_uploaded));
                });
                // Runs once now to give the form its starting state.
                invalidator.run();
            }

            @Override
            public void onActivityResult(int request, int result, @Nullable Intent data) {
                // Forwards picker results to the interceptor that started the request.
                mediaInterceptor.onActivityResult(request, result, data);

                super.onActivityResult(request, result, data);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode,
                                                   @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
                mediaInterceptor.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            /**
             * Checks the form locally, then sends it. Any exception from the checks, including a
             * null vehicle, is caught and shown, and nothing is sent.
             */
            private void createVehicle() {
                try {
                    MutableVehicle vehicle = Objects.requireNonNull(mutableVehicle);

                    // At least one uploaded photo is required.
                    if (vehicle.photos.isEmpty()) {
                        throw new Exception("Add photo!");
                    }

                    // The number is read from the view only at submit and trimmed, so a number
                    // made only of spaces fails the next check.
                    vehicle.number = numberView.getText().toString().trim();

                    if (vehicle.number.isEmpty()) {
                        throw new Exception("Input correct number of vehicle!");
                    }

                    // On success the server's vehicle goes into the catalog, the pager returns to
                    // the catalog, and the form is reset for the next vehicle.
                    API.Vehicle.create(vehicle, created -> {
                        Vehicles superActivity = getSuperActivity();
                        // Position 1 always holds the Catalog instance.
                        Catalog catalogFragment = (Catalog) superActivity.getFragmentByPosition(1);
                        catalogFragment.addVehicle(created);
                        superActivity.requestFocus(1);
                        invalidator.run();
                    }, e -> Txt.failed(requireContext(), e));
                } catch (Throwable e) {
                    Txt.failed(requireContext(), e);
                }
            }
        }

        /**
         * Form for changing an existing vehicle, filled by onDraw from a catalog row. The lookup
         * fields are read-only text. Color, options, photos, number and registration are edited
         * into a MutableVehicle built from the shown vehicle.
         */
        public static class Edit extends Item {

            /**
             * Collects the upload calls made from this page so that onDetach can cancel the ones
             * still running.
             */
            private final Tool.RequestHolder requestHolder = new Tool.RequestHolder();
            /**
             * Editable copy of vehicle, replaced on each onDraw; the listeners write into it and
             * saveChanges sends it.
             */
            private MutableVehicle mutableVehicle;
            MediaInterceptor mediaInterceptor;

            private TextView typeView;
            private TextView brandView;
            private TextView modelView;
            private TextView seatsView;
            private TextView yearView;
            private LinearLayout photoListView;
            private Spinner colorView;
            private EditText numberView;
            private CardView registrationContainer;
            private TextView statusView;

            /**
             * The vehicle as received, used by the delete and main actions; null until onDraw
             * first runs.
             */
            @Nullable
            private UserDto.Vehicle vehicle;
            /**
             * Stored so that onDraw can show the loaded vehicle's option values.
             */
            OptionOnClickListener saddleOption;
            OptionOnClickListener animalOption;
            OptionOnClickListener smokingOption;

            private void onDrawRegistrationForm(@ColorRes int color, String text) {
                int primaryColor = requireContext().getResources().getColor(color);
                ImageView imageView = registrationContainer.findViewById(R.id.regIcon);
                TextView textView = registrationContainer.findViewById(R.id.regText);
                imageView.setColorFilter(primaryColor);
                textView.setTextColor(primaryColor);
                textView.setText(text);
            }

            @Override
            public View onCreateView(LayoutInflater inflater,
                                     @Nullable ViewGroup container,
                                     Bundle savedInstanceState) {
                RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.vehicles_edit,
                        container,
                        false);

                mediaInterceptor = new MediaInterceptor(this);

                typeView = rootView.findViewById(R.id.type);
                // Fields start empty until onDraw fills them.
                typeView.setText(null);

                brandView = rootView.findViewById(R.id.brand);
                brandView.setText(null);

                modelView = rootView.findViewById(R.id.model);
                modelView.setText(null);

                seatsView = rootView.findViewById(R.id.seats);
                seatsView.setText(null);

                yearView = rootView.findViewById(R.id.year);
                yearView.setText(null);

                photoListView = rootView.findViewById(R.id.photoList);

                colorView = rootView.findViewById(R.id.color);
                // Same color list and row layout as the New form. A position here indexes
                // VehicleState.Color.items, which onDraw relies on when it selects the vehicle's
                // color.
                colorView.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return VehicleState.Color.items.size();
                    }

                    @Override
                    public String getItem(int position) {
                        return VehicleState.Color.items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return getItem(position).hashCode();
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Holder holder;

                        if (convertView == null) {
                            holder = new Holder();
                        } else {
                            holder = (Holder) convertView.getTag();
                        }

                        holder.onDraw(getItem(position));
                        holder.rootView.setTag(holder);

                        return holder.rootView;
                    }

                    class Holder extends MainTool.ViewHolder<String> {

                        final View rootView;
                        final CardView colorView;
                        final TextView textView;

                        {
                            rootView = View.inflate(getSuperActivity(), R.layout.vehicles_new_color_item, null);
                            colorView = rootView.findViewById(R.id.color);
                            textView = rootView.findViewById(R.id.text);
                        }

                        @Override
                        protected void onDraw() {
                            colorView.setCardBackgroundColor(Color.parseColor("#".concat(item)));
                        }
                    }
                });
                colorView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Reads the color by position from the same list the adapter shows.
                        String color = VehicleState.Color.items.get(colorView.getSelectedItemPosition());
                        if (mutableVehicle != null) {
                            mutableVehicle.color = color;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                RelativeLayout dSaddleContainer = rootView.findViewById(R.id.dSaddleContainer);
                // Assigned inside the call so that onDraw can redraw the row later. A tap toggles
                // d_saddle of the current copy only when that field is set.
                dSaddleContainer.setOnClickListener(saddleOption = new OptionOnClickListener() {

                    private final ImageView imageView;
                    private final TextView textView;
                    private final int plainFlags;

                    {
                        imageView = dSaddleContainer.findViewById(R.id.dSaddleIcon);
                        textView = dSaddleContainer.findViewById(R.id.dSaddleText);
                        plainFlags = textView.getPaintFlags();
                    }

                    @Override
                    public void onDraw(boolean b) {
                        imageView.setImageResource(b ? R.drawable.ic_saddle_yes : R.drawable.ic_saddle_no);
                        textView.setPaintFlags(b ? plainFlags :
                                plainFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    @Override
                    public void onClick(View v) {
                        if (mutableVehicle != null && mutableVehicle.d_saddle != null) {
                            onDraw(mutableVehicle.d_saddle = !mutableVehicle.d_saddle);
                        }
                    }
                });

                RelativeLayout dAnimalContainer = rootView.findViewById(R.id.dAnimalContainer);
                // Same pattern as the saddle row, stored in animalOption and toggling d_animal.
                dAnimalContainer.setOnClickListener(animalOption = new OptionOnClickListener() {

                    private final ImageView imageView;
                    private final TextView textView;
                    private final int plainFlags;

                    {
                        imageView = dAnimalContainer.findViewById(R.id.dAnimalIcon);
                        textView = dAnimalContainer.findViewById(R.id.dAnimalText);
                        plainFlags = textView.getPaintFlags();
                    }

                    @Override
                    public void onDraw(boolean b) {
                        imageView.setImageResource(b ? R.drawable.ic_animal_yes : R.drawable.ic_animal_no);
                        textView.setPaintFlags(b ? plainFlags :
                                plainFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    @Override
                    public void onClick(View v) {
                        if (mutableVehicle != null && mutableVehicle.d_animal != null) {
                            onDraw(mutableVehicle.d_animal = !mutableVehicle.d_animal);
                        }
                    }
                });

                RelativeLayout dSmokingContainer = rootView.findViewById(R.id.dSmokingContainer);
                // Same pattern as the saddle row, stored in smokingOption and toggling d_smoking.
                dSmokingContainer.setOnClickListener(smokingOption = new OptionOnClickListener() {

                    private final ImageView imageView;
                    private final TextView textView;
                    private final int plainFlags;

                    {
                        imageView = dSmokingContainer.findViewById(R.id.dSmokingIcon);
                        textView = dSmokingContainer.findViewById(R.id.dSmokingText);
                        plainFlags = textView.getPaintFlags();
                    }

                    @Override
                    public void onDraw(boolean b) {
                        imageView.setImageResource(b ? R.drawable.ic_smoking_yes : R.drawable.ic_smoking_no);
                        textView.setPaintFlags(b ? plainFlags :
                                plainFlags | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    @Override
                    public void onClick(View v) {
                        if (mutableVehicle != null && mutableVehicle.d_smoking != null) {
                            onDraw(mutableVehicle.d_smoking = !mutableVehicle.d_smoking);
                        }
                    }
                });

                View photoAdd = rootView.findViewById(R.id.photoAdd);
                photoAdd.setOnClickListener(new View.OnClickListener() {

                    private final PhotoChooser photoChooser = PhotoChooser.getInstance(getChildFragmentManager(), source -> {
                        // Captured at pick time, so a photo that finishes uploading after onDraw
                        // has shown another vehicle still lands in the copy that was current when
                        // it was picked.
                        MutableVehicle mv = Objects.requireNonNull(mutableVehicle);
                        MediaInterceptor.Request.Image.Jpg jpg = new MediaInterceptor.Request.Image.Jpg("vehiclePhoto");

                        mediaInterceptor.onRequest(jpg.quick(requireContext(), source), new MediaInterceptor.Completion() {

                            private PhotoItemView photoItem;

                            @Override
                            public void onExtracted(Uri uri) {
                                photoItem = PhotoItemView.toLayout(photoListView, photoListView.getChildCount());
                                Glide.with(photoItem.photoView)
                                        .load(uri)
                                        .into(photoItem.photoView);
                                photoItem.progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onUploading(Call call) {
                                // Each upload call is kept so onDetach can cancel it.
                                requestHolder.add(call);
                            }

                            @Override
                            public void onUploaded(FileDto file) {
                                if (photoItem == null) {
                                    return;
                                }

                                mv.photos.add(file.file);

                                photoItem.onHandleLikeExist(file.file, viewCancel -> {
                                    if (!mv.photos.remove(file.file)) {
                                        return;
                                    }

                                    photoListView.removeView(photoItem.rootView);
                                });
                            }

                            @Override
                            public void onFailed(Throwable error) {
                                Txt.failed(requireContext(), error);

                                if (photoItem != null) {
                                    photoListView.removeView(photoItem.rootView);
                                }
                            }
                        });
                    });

                    @Override
                    public void onClick(View v) {
                        photoChooser.show();
                    }
                });

                numberView = rootView.findViewById(R.id.number);
                numberView.setText(null);

                registrationContainer = rootView.findViewById(R.id.registrationContainer);
                registrationContainer.setOnClickListener(new View.OnClickListener() {

                    private final PhotoChooser photoChooser = PhotoChooser.getInstance(getChildFragmentManager(), source -> {
                        MutableVehicle mv = Objects.requireNonNull(mutableVehicle);
                        MediaInterceptor.Request.Image.Jpg jpg = new MediaInterceptor.Request.Image.Jpg("vehicleRegistration");

                        mediaInterceptor.onRequest(jpg.quick(requireContext(), source), new MediaInterceptor.Completion() {

                            @Override
                            public void onExtracted(Uri uri) {
                                mv.registration = null;

                                onFinal(false, getString(R.string.file_uploading));
                            }

                            @Override
                            public void onUploaded(FileDto file) {
                                mv.registration = file.file;

                                // The file name is shown through a formatted string resource.
                                onFinal(true, getString(R.string.file_uploaded_format, file.file));
                            }

                            @Override
                            public void onFailed(Throwable error) {
                                mv.registration = null;

                                onFinal(false, Txt.des(error));
                            }

                            private void onFinal(boolean isSuccess, String text) {
                                @ColorRes int colorId;

                                if (isSuccess) {
                                    colorId = R.color.colorPrimaryDark;
                                } else {
                                    colorId = R.color.colorGray;
                                }

                                onDrawRegistrationForm(colorId, text);
                            }
                        });
                    });

                    @Override
                    public void onClick(View view) {
                        photoChooser.show();
                    }
                });

                // Shows the state that onDraw derives from the vehicle's rejected reason.
                statusView = rootView.findViewById(R.id.status);

                return rootView;
            }

            @Override
            public void onDetach() {
                Log.e("VehiclesLog", "onDetach");

                // Cancels every upload call still held before the fragment detaches.
                requestHolder.cancelAll();

                super.onDetach();
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // Every action here needs the vehicle that onDraw stored; without it,
                // requireNonNull throws.
                UserDto.Vehicle vehicle = Objects.requireNonNull(this.vehicle);

                if (item.getItemId() == R.id.commit) {
                    saveChanges();
                }

                if (item.getItemId() == R.id.delete) {
                    // Delete asks for confirmation first. On success the vehicle is removed from
                    // the catalog list, and only if it was there is the list redrawn and the
                    // catalog shown.
                    QuickAlertDialog
                            .create(requireContext(), new QuickAlertDialog.Button((dialog, which) ->
                                    API.Vehicle.delete(vehicle.getId(), result -> {
                                        Vehicles superActivity = getSuperActivity();

                                        if (superActivity.catalogFragment.vehicles.remove(vehicle)) {
                                            superActivity.catalogFragment.baseAdapter.notifyDataSetChanged();
                                            superActivity.requestFocus(1);
                                        }
                                    }, e -> Txt.failed(requireContext(), e))))
                            .show();
                }

                if (item.getItemId() == R.id.main) {
                    QuickAlertDialog
                            .create(requireContext(), new QuickAlertDialog.Button((dialog, which) ->
                                    API.Vehicle.main(vehicle.getId(), result -> {
                                        // Only when Profile.setVehicle returns true is the catalog
                                        // redrawn, so its rows recheck which one carries the main
                                        // badge, and then shown.
                                        if (com.mitato.vamos.fragment.main.Profile.setVehicle(vehicle)) {
                                            Vehicles superActivity = Objects.requireNonNull(getSuperActivity());
                                            superActivity.catalogFragment.baseAdapter.notifyDataSetChanged();
                                            superActivity.requestFocus(1);
                                        }
                                    }, e -> Txt.failed(requireContext(), e))))
                            .show();
                }

                return super.onOptionsItemSelected(item);
            }

            /**
             * The number is stored without an emptiness check, but at least one photo is still
             * required. The change is sent only after the user confirms.
             */
            private void saveChanges() {
                try {
                    MutableVehicle vehicle = Objects.requireNonNull(mutableVehicle);
                    vehicle.number = numberView.getText().toString().trim();

                    if (vehicle.photos.isEmpty()) {
                        throw new Exception("Add photo!");
                    }

                    QuickAlertDialog
                            .create(requireContext(), new QuickAlertDialog.Button((dialog, which) ->
                                    API.Vehicle.change(vehicle, changed -> {
                                        Vehicles superActivity = Objects.requireNonNull(getSuperActivity());
                                        Catalog catalogFragment = (Catalog) superActivity.getFragmentByPosition(1);
                                        // addVehicle replaces the catalog entry with the same id,
                                        // so the changed vehicle takes the old one's place.
                                        catalogFragment.addVehicle(changed);
                                        superActivity.requestFocus(1);
                                    }, e -> Txt.failed(requireContext(), e))))
                            .show();
                } catch (Throwable e) {
                    Txt.failed(requireContext(), e);
                }
            }


            /**
             * Fills the form from a catalog vehicle and makes a fresh editable copy. Any
             * exception, such as an unsupported type or unknown color, is shown by Txt.failed, and
             * the fields after the failing step keep what they showed before.
             */
            public void onDraw(final UserDto.Vehicle vehicle) {
                try {
                    this.vehicle = vehicle;
                    // vehicle and mutableVehicle are replaced before any check, so even after a
                    // failure below they refer to this vehicle.
                    final MutableVehicle mutable = mutableVehicle = new MutableVehicle(vehicle);

                    // The type must have a label in VehicleState.Type.items, the same map the New
                    // form uses.
                    Integer typeNameRes = VehicleState.Type.items.get(vehicle.root.type);
                    if (typeNameRes == null) {
                        throw new Exception("Type VH isn't supported!");
                    }
                    typeView.setText(getString(typeNameRes));

                    brandView.setText(vehicle.root.brand);

                    modelView.setText(vehicle.root.model);

                    seatsView.setText(String.valueOf(vehicle.root.seats));

                    yearView.setText(String.valueOf(vehicle.year));

                    // A null index stops the fill; otherwise the index is the spinner position,
                    // because the adapter shows VehicleState.Color.items in order.
                    Integer colorIndex = VehicleState.Color.indexOf(vehicle.color);
                    if (colorIndex == null) {
                        throw new Exception("Incorrect color!");
                    }
                    colorView.setSelection(colorIndex);

                    saddleOption.onDraw(vehicle.d_saddle);
                    animalOption.onDraw(vehicle.d_animal);
                    smokingOption.onDraw(vehicle.d_smoking);

                    // Rows left from the last vehicle are removed, then each saved photo gets a
                    // row at its own index with its cancel button active.
                    photoListView.removeAllViews();
                    for (int i = 0; i < vehicle.photos.size(); i++) {
                        PhotoItemView photo = PhotoItemView.toLayout(photoListView, i);
                        final String file = vehicle.photos.get(i).file;
                        // Cancel removes the file from the copy, not from vehicle, and a second
                        // tap finds nothing to remove and leaves the view alone.
                        photo.onHandleLikeExist(file, v -> {
                            if (!mutable.photos.remove(file)) {
                                return;
                            }

                            photoListView.removeView(photo.rootView);
                        });
                    }

                    numberView.setText(vehicle.number);

                    // A loaded vehicle's registration is shown as uploaded.
                    onDrawRegistrationForm(R.color.colorPrimary,
                            getString(R.string.file_uploaded));

                    // The status strip's color and text both come from the vehicle's rejected
                    // reason.
                    VehicleState.RejectedReason rejectedReason = vehicle.getRejectedReason(requireContext());
                    statusView.setBackgroundColor(rejectedReason.getColor());
                    statusView.setText(rejectedReason.getText());
                } catch (Throwable e) {
                    Txt.failed(requireContext(), e);
                }
            }

            @Override
            public void onActivityResult(int request, int result, @Nullable Intent data) {
                // Hands picker results to the interceptor that started the request.
                mediaInterceptor.onActivityResult(request, result, data);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode,
                                                   @NonNull String[] permissions,
                                                   @NonNull int[] grantResults) {
                mediaInterceptor.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /**
         * List of the user's vehicles, loaded once after the view is posted and kept sorted by id,
         * newest first. Rows open the Edit page, and the New and Edit pages put saved vehicles
         * back through addVehicle.
         */
        public static class Catalog extends Item {

            /**
             * Null until onCreateView runs; addVehicle checks for that.
             */
            private BaseAdapter baseAdapter;
            /**
             * Also used by the Edit page, which removes deleted vehicles from it directly.
             */
            private final FastCollection<UserDto.Vehicle> vehicles = new FastCollection<>();

            @Override
            public View onCreateView(LayoutInflater inflater,
                                     @Nullable ViewGroup container,
                                     Bundle savedInstanceState) {
                View rootView = inflater.inflate(R.layout.vehicles_catalog, container, false);

                ListView listView = rootView.findViewById(R.id.listView);
                baseAdapter = new BaseAdapter() {

                    private final RelativeLayout placeHolderView;

                    {
                        // Shown in place of the list when there are no vehicles.
                        placeHolderView = rootView.findViewById(R.id.placeholder);
                    }

                    // Newest vehicles first
                    private final Comparator<UserDto.Vehicle> comparator = (o1, o2) -> Integer.compare(o2.id, o1.id);
                    // Remembers the photo shown for each vehicle, so a row redrawn for the same
                    // vehicle returns to that photo.
                    private final HashMap<UserDto.Vehicle, Integer> photoPositionViewPager = new HashMap<>();

                    @Override
                    public int getCount() {
                        return vehicles.size();
                    }

                    @Override
                    public void notifyDataSetChanged() {
                        // The placeholder is shown only for an empty list. The list is then sorted
                        // so every redraw shows it newest first: for ids 3, 7 and 5 the rows read
                        // 7, 5, 3.
                        placeHolderView.setVisibility(getCount() > 0 ? View.GONE : View.VISIBLE);

                        Collections.sort(vehicles, comparator);

                        super.notifyDataSetChanged();
                    }

                    @Override
                    public long getItemId(int position) {
                        // Row ids are the vehicle hash codes.
                        return getItem(position).hashCode();
                    }

                    @Override
                    public UserDto.Vehicle getItem(int position) {
                        return vehicles.get(position);
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Holder holder;

                        if (convertView == null) {
                            holder = new Holder();
                        } else {
                            holder = (Holder) convertView.getTag();
                        }

                        holder.onDraw(getItem(position));
                        holder.rootView.setTag(holder);

                        return holder.rootView;
                    }

                    // Row for one vehicle: a pager of its photos, a brand and model title, a badge
                    // shown for the main vehicle, and a check icon tinted by its rejected reason.
                    class Holder extends MainTool.ViewHolder<UserDto.Vehicle> {

                        final View rootView;
                        final ViewPager viewPager;
                        final View footerContainerView;
                        final TextView titleView;
                        final TextView generalStatusView;
                        final ImageView checkedView;

                        {
                            rootView = View.inflate(getSuperActivity(), R.layout.vehicles_catalog_item, null);
                            viewPager = rootView.findViewById(R.id.viewPager);
                            footerContainerView = rootView.findViewById(R.id.foodContainer);
                            titleView = footerContainerView.findViewById(R.id.title);
                            generalStatusView = footerContainerView.findViewById(R.id.generalStatus);
                            checkedView = rootView.findViewById(R.id.checked);

                            viewPager.setAdapter(new PagerAdapter() {
                                @Override
                                public int getCount() {
                                    // One page per photo of the bound vehicle, and none before a
                                    // vehicle is bound.
                                    return item == null ? 0 : item.photos.size();
                                }

                                @Override
                                public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
                                    ((ViewPager) container).removeView((View) object);
                                }

                                @NonNull
                                @Override
                                public Object instantiateItem(@NonNull ViewGroup container, int position) {
                                    ImageView imageView = new ImageView(container.getContext());
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageView.setLayoutParams(MainTool.View.MP_MP);
                                    // Loads the photo by file name under the same name the upload
                                    // used.
                                    MainTool.loadImage("vehiclePhoto",
                                            item.photos.get(position).file,
                                            imageView,
                                            null);
                                    container.addView(imageView);
                                    return imageView;
                                }

                                @Override
                                public int getItemPosition(@NonNull Object object) {
                                    // Always POSITION_NONE, so each notifyDataSetChanged rebuilds
                                    // every page, and a recycled row shows the new vehicle's
                                    // photos instead of the old ones.
                                    return POSITION_NONE;
                                }

                                @Override
                                public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                                    return view == object;
                                }
                            });
                            // A tap outside the photos and a confirmed single tap on them both
                            // open the vehicle in Edit.
                            rootView.setOnClickListener(view -> onEditVehicle());
                            viewPager.setOnTouchListener(new View.OnTouchListener() {

                                private final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(
                                        getContext(),
                                        new GestureDetector.SimpleOnGestureListener() {
                                            @Override
                                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                                onEditVehicle();
                                                return false;
                                            }
                                        });

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // The detector sees every event, and the pager still handles
                                    // the events for which the detector returns false.
                                    return gestureDetectorCompat.onTouchEvent(event);
                                }
                            });
                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Remembers the photo index for the vehicle this row shows
                                    // now.
                                    photoPositionViewPager.put(item, position);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                        }

                        /**
                         * Fills the Edit page with this vehicle, shows it, and installs a back
                         * handler. Back on page 2 returns to the catalog and is consumed; on any
                         * other page it falls through to the default Back.
                         */
                        private void onEditVehicle() {
                            Edit editFragment = (Edit) getSuperActivity().getFragmentByPosition(2);
                            editFragment.onDraw(item);
                            getSuperActivity().requestFocus(2);
                            getSuperActivity().backHandler = () -> {
                                if (getSuperActivity().viewPager.getCurrentItem() == 2) {
                                    getSuperActivity().requestFocus(1);
                                    return false;
                                }

                                return true;
                            };
                        }

                        @Override
                        protected void onDraw() {
                            // The pages are rebuilt for the new item before the saved index is
                            // restored.
                            viewPager.getAdapter().notifyDataSetChanged();
                            Integer savedPosition = photoPositionViewPager.get(item);
                            // Posted so the pager has its new pages before it moves. The move has
                            // no animation, and a vehicle without a saved index starts at photo 0.
                            rootView.post(() -> viewPager.setCurrentItem(savedPosition == null ? 0 : savedPosition,
                                    false));

                            // The title reads the root's brand and model separated by one space.
                            titleView.setText(String.format(Locale.getDefault(), "%s %s", item.root.brand, item.root.model));

                            UserDto.Vehicle vehicle = com.mitato.vamos.fragment.main.Profile.getVehicle();
                            // The main badge shows only when the profile has a vehicle and it has
                            // this row's id.
                            generalStatusView.setVisibility(vehicle == null || !vehicle.id.equals(item.id)
                                    ? View.GONE : View.VISIBLE);

                            // The check icon takes the color of the vehicle's rejected reason.
                            checkedView.setColorFilter(item.getRejectedReason(requireContext()).getColor());
                        }
                    }
                };
                listView.setAdapter(baseAdapter);

                // The list is requested once the view is posted. On success it replaces the
                // contents and redraws; on failure the whole activity closes.
                rootView.post(() -> API.Vehicle.list(vehicles -> {
                    this.vehicles.replacedAll(Arrays.asList(vehicles));
                    baseAdapter.notifyDataSetChanged();
                }, e -> getSuperActivity().finish()));

                return rootView;
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // Home is left to the activity. Doc opens the driver data dialog, and any other
                // id, which on this page includes add, opens the New page.
                if (item.getItemId() != android.R.id.home) {
                    if (item.getItemId() == R.id.doc) {
                        DriverDataDialog
                                .getInstance(getChildFragmentManager())
                                .show();
                    } else {
                        // Back on the New page returns to the catalog and is consumed; on other
                        // pages it falls through.
                        getSuperActivity().backHandler = () -> {
                            if (getSuperActivity().viewPager.getCurrentItem() == 0) {
                                getSuperActivity().requestFocus(1);
                                return false;
                            }

                            return true;
                        };
                        getSuperActivity().requestFocus(0);
                    }
                }

                return super.onOptionsItemSelected(item);
            }

            /**
             * Inserts a new vehicle or replaces the one with the same id, then redraws if the list
             * view exists.
             */
            public void addVehicle(UserDto.Vehicle vehicle) {
                // Each entry whose id matches is replaced in place by the given object.
                for (int i = 0; i < vehicles.size(); i++) {
                    if (vehicles.get(i).getId() == vehicle.getId()) {
                        vehicles.set(i, vehicle);
                    }
                }

                // After a replacement the list holds this very object, so it is not added a second
                // time. A vehicle with a new id is appended, and the redraw sorts it into place.
                if (!vehicles.contains(vehicle)) {
                    vehicles.add(vehicle);
                }

                // Vehicles can arrive before the view exists; in that case only the list changes.
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Click listener that can also draw an option's on or off state without a click; the three
     * option rows on both forms use it.
     */
    private interface OptionOnClickListener extends View.OnClickListener {
        void onDraw(boolean b);
    }

    /**
     * Wraps one inflated photo row: the image, a cancel button and an upload progress bar.
     */
    public static final class PhotoItemView {

        private final View rootView;
        private final ImageView photoView;
        private final ImageView cancelView;
        private final ProgressBar progressBar;

        public PhotoItemView(View rootView) {
            this.rootView = rootView;

            photoView = rootView.findViewById(R.id.photo);
            cancelView = rootView.findViewById(R.id.cancel);
            progressBar = rootView.findViewById(R.id.progress);
        }

        /**
         * Inflates against the parent so the row gets its layout params, but attaches it only
         * through addView at the given index; passing the child count appends it.
         */
        private static PhotoItemView toLayout(LinearLayout linearLayout, int position) {
            View rootView = LayoutInflater.from(linearLayout.getContext())
                    .inflate(R.layout.vehicles_item_photo, linearLayout, false);
            linearLayout.addView(rootView, position);
            return new PhotoItemView(rootView);
        }

        /**
         * Switches the row to a finished photo: loads the file by name, enables cancel with the
         * given listener, and hides the progress bar.
         */
        public void onHandleLikeExist(String photoFile,
                                      View.OnClickListener cancelListener) {
            MainTool.loadImage("vehiclePhoto",
                    photoFile,
                    photoView);

            cancelView.setOnClickListener(cancelListener);
            cancelView.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
        }

        @Override
        public String toString() {
            // Lists the four held views for logging.
            return "PhotoItemView{" +
                    "rootView=" + rootView +
                    ", photoView=" + photoView +
                    ", cancelView=" + cancelView +
                    ", progressBar=" + progressBar +
                    '}';
        }
    }
}
