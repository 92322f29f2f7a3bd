/*
 * Hosts the signed-in screen: a side drawer, a bottom bar over five pager pages, and one event
 * pipeline that feeds those pages from a WebSocket and from push broadcasts. Incoming messages
 * carry a handler and a command. Both sources look these up in the receivers table, and the
 * matching receiver updates the shared static Updaters, the local DataId cache, or the page
 * registered in objects under its menu id. Startup follows a fixed order. onCreate builds the
 * drawer and pager, and each page reports through notifyFragmentReadyByPosition. Once all five
 * have reported, a background pass syncs the clock, runs the first query and only then connects
 * the socket. Location fixes go to the static fields, to registered LocationCallbacks and to the
 * server.
 */
package com.mitato.vamos.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.mitato.vamos.Constant;
import com.mitato.vamos.Firebase;
import com.mitato.vamos.R;
import com.mitato.vamos.dialog.ChangeCurrencyDialog;
import com.mitato.vamos.fragment.main.Chat;
import com.mitato.vamos.fragment.main.Radio;
import com.mitato.vamos.fragment.main.Search;
import com.mitato.vamos.fragment.main.Trip;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainDialog;
import com.mitato.vamos.main.MainFragment;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.DataId;
import com.mitato.vamos.model.input.FirstQuery;
import com.mitato.vamos.model.input.LocationDto;
import com.mitato.vamos.model.input.TripDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.input.chat.ChatMessage;
import com.mitato.vamos.model.input.chat.MessageAsRead;
import com.mitato.vamos.model.input.trip.ActionDriverBet;
import com.mitato.vamos.repository.DataIdRepo;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.AppDatabase;
import com.mitato.vamos.tool.Data;
import com.mitato.vamos.tool.ObjectHolder;
import com.mitato.vamos.tool.PermissionQuick;
import com.mitato.vamos.tool.Updater;
import com.mitato.vamos.tool.WS;
import com.mitato.vamos.view.CustomViewPager;
import com.instacart.library.truetime.TrueTime;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Main extends MainActivity {

    /**
     * Bottom-bar menu ids double as keys in objects for the page fragments, and as badge targets
     * passed to Fragment.init.
     */
    public static final int FRAGMENT_SEARCH = R.id.dashboard_bottom_menu_search;
    public static final int FRAGMENT_CHAT = R.id.dashboard_bottom_menu_chat;
    public static final int FRAGMENT_TRIP = R.id.dashboard_bottom_menu_trip;
    public static final int FRAGMENT_RADIO = R.id.dashboard_bottom_menu_radio;
    public static final int FRAGMENT_PROFILE = R.id.dashboard_bottom_menu_profile;
    /**
     * These updaters are static, so they outlive any single activity. onCreate clears their
     * callbacks and installs database lookups, connectWebSocket gives them loaders that ask the
     * server for items, and the socket receivers push fresh items into them.
     */
    public static final Updater<TripDto> tripDtoUpdater = new Updater<>();
    public static final Updater<UserDto> userDtoUpdater = new Updater<>();
    public static final Updater<LocationDto> locationDtoUpdater = new Updater<>();
    /**
     * Written on each location fix and volatile, so threads that read them see the latest
     * coordinates.
     */
    public static volatile double LAT, LON;
    public static volatile Location lastDetectedLocation;
    public static FirstQuery firstQuery = new FirstQuery();
    /**
     * Set in onCreate and cleared by onDestroy or onUnauthorized. Static code such as
     * Fragment.setBadgeCount and onUnauthorized reaches the live activity through it.
     */
    public static Main instance = null;
    public static AppDatabase appDatabase = null;
    private static MediaPlayer publicNotificationSound;

    /**
     * Plays the default notification sound through the overload below.
     */
    public static synchronized void playPublicSound(Context context) {
        playPublicSound(context, R.raw.simple_notify);
    }

    /**
     * A request that arrives while the previous sound is still playing is dropped, not queued. For
     * example, two notifications a moment apart produce one sound. The method is synchronized, so
     * the check and the player replacement cannot interleave between threads.
     */
    public static synchronized void playPublicSound(Context context, int soundRes) {
        if (publicNotificationSound != null && publicNotificationSound.isPlaying()) {
            return;
        }
        // The finished player is released before it is replaced.
        if (publicNotificationSound != null) {
            publicNotificationSound.release();
        }
        publicNotificationSound = MediaPlayer.create(context, soundRes);
        publicNotificationSound.start();
    }

    public static synchronized void onUnauthorized() {
        onUnauthorized(true, null);
    }

    /**
     * Tears down the signed-in state. It cancels every queued and running HTTP call of API.client,
     * optionally removes the stored session, and closes the socket. Then it either opens Splash
     * and finishes or runs inMain on the UI thread. Nothing happens when no Main instance is set.
     */
    public static synchronized void onUnauthorized(boolean removeSession, @Nullable Runnable inMain) {
        if (instance != null) {
            MainTool.safety(() -> {
                final Main activity = Objects.requireNonNull(instance);
                API.client.dispatcher().cancelAll();
                if (removeSession) {
                    Session.removeSession(activity);
                }
                // The field is cleared before disconnect is called. The socket adapter's
                // onDisconnected and onConnectError ignore any socket that is not the current
                // field, so no reconnect is started.
                final WebSocket webSocket = activity.webSocket;
                activity.webSocket = null;
                if (webSocket != null) {
                    webSocket.disconnect(WebSocketCloseCode.NORMAL);
                }
                activity.runOnUiThread(inMain == null ? () -> {
                    activity.startActivity(new Intent(activity, Splash.class));
                    activity.finish();
                } : inMain);
                // The runnable is only posted at this point, so instance is already null by the
                // time inMain or the Splash start runs.
                instance = null;
            });
        }
    }

    /**
     * Shared click handler for views whose tag holds a UserDto. It opens that user's profile, and
     * views with any other tag do nothing.
     */
    public final View.OnClickListener onClickListenerShowProfileByUserDto = view -> {
        if (view.getTag() instanceof UserDto) {
            Profile.show(this, ((UserDto) view.getTag()).id);
        }
    };
    /**
     * Called with every location fix. The listener iterates over a copy, so a callback may add or
     * remove itself while being called.
     */
    public final Set<LocationCallback> locationCallbacks = new HashSet<>();
    /**
     * Registry keyed by view or menu id. It holds the drawer, the pager, the bottom bar and the
     * five page fragments, which other methods fetch by id and type.
     */
    public final ObjectHolder<Object> objects = new ObjectHolder<>();
    private final int index = 0;
    BroadcastReceiver changeNetwork;
    LocationListener locationListener;
    BroadcastReceiver pushReceiver;

    public WebSocket webSocket = null;
    private final BadgeDrawable badgeDrawable = null;

    /**
     * Dispatch table from handler name to command name to receiver. It is used for socket messages
     * and push broadcasts through findReceiver, and by pages through getWebSocketCommand. A
     * command key such as "forDriver#statusOfParticipant" is matched as a whole string.
     */
    private final HashMap<String, HashMap<String, Data.Receiver>> receivers = new HashMap<String, HashMap<String, Data.Receiver>>() {{
        put("chat", new HashMap<String, Data.Receiver>() {{
            put("onMessage", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    // The message is wrapped in a one-element list, so Chat receives a single
                    // socket message the same way as a batch.
                    Chat.onReceiveMessages(Collections.singletonList(data.payload.getData(ChatMessage.class)));
                }
            });
            // Commands registered with a plain Data.Receiver use the base class behaviour
            // unchanged. Their entries still let findReceiver and getWebSocketCommand resolve the
            // command instead of failing.
            put("typing", new Data.Receiver());
            put("reading", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final MessageAsRead messageAsRead = data.getData(MessageAsRead.class);
                    objects.get(R.id.dashboard_bottom_menu_chat, Chat.class).onReadMessage(messageAsRead);
                }
            });
        }});
        put("location", new HashMap<String, Data.Receiver>() {{
            put("onUpdate", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final LocationDto locationDto = data.getData(LocationDto.class);
                    locationDtoUpdater.updateItem(locationDto, false);
                }
            });
            put("setLocation", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    super.onReceive(data);
                }
            });

        }});
        put("trip", new HashMap<String, Data.Receiver>() {{
            put("onSynchronize", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final Trip trip = objects.get(R.id.dashboard_bottom_menu_trip, Trip.class);
                    // The ids are sorted before the Trip page sees them, so it always receives
                    // them in ascending order. For example, [7, 2, 5] arrives as [2, 5, 7].
                    final int[] actualIds = data.payload.getData(int[].class);
                    Arrays.sort(actualIds);
                    trip.onSynchronize(actualIds);
                }
            });
            put("onUpdate", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final TripDto tripDto = data.getData(TripDto.class);
                    tripDtoUpdater.updateItem(tripDto, false);
                    // The update is also cached under type "trip" and the item id. This is the row
                    // the trip updater's database interceptor in onCreate reads back.
                    final DataId dataId = DataId.newBuilder().type("trip").item(tripDto.id).build().withData(tripDto);
                    AppDatabase.getInstance(getApplicationContext()).dataIdRepo().insert(dataId);
                }
            });
            put("addDriverBet", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final TripDto.Participant.Driver driverDto = data.getData(TripDto.Participant.Driver.class);
                    // Only the customer variant of the search page has addNewBet. The cast through
                    // objects assumes the current role created Search.Customer.
                    objects.get(FRAGMENT_SEARCH, Search.Customer.class).addNewBet(driverDto);
                }
            });
            put("searchTripLikeDriver", new Data.Receiver());
            put("searchTripLikeCustomer", new Data.Receiver());
            put("forDriver#statusOfParticipant", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    // getFragment matches the exact class, so this succeeds only when the trip
                    // page was built as Trip.Driver, that is, for the driver role.
                    getFragment(Trip.Driver.class).onStatusOfParticipant(data.getData(TripDto.Participant.Customer.class));
                }
            });
            put("forCustomer#statusOfParticipant", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    getFragment(Trip.Customer.class).onStatusOfParticipant(data.getData(TripDto.Participant.Customer.class));
                }
            });
            put("forDriver#actionDriverBet", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final ActionDriverBet actionDriverBet = data.getData(ActionDriverBet.class);
                    objects.get(R.id.dashboard_bottom_menu_trip, Trip.Driver.class).onActionDriverBet(actionDriverBet);
                }
            });
            put("forDriver#likeParticipant", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final TripDto.Participant.Customer customer = data.getData(TripDto.Participant.Customer.class);
                    getFragment(Trip.Driver.class).onAddLikeParticipant(customer);
                }
            });
        }});
        put("user", new HashMap<String, Data.Receiver>() {{
            put("onUpdate", new Data.Receiver() {
                @Override
                public void onReceive(Data data) {
                    final UserDto userDto = data.getData(UserDto.class);
                    userDtoUpdater.updateItem(userDto, false);
                    // Cached under type "user" for the user updater's database interceptor, in the
                    // same way as trips.
                    final DataId dataId = DataId.newBuilder().type("user").item(userDto.id).build().withData(userDto);
                    AppDatabase.getInstance(getApplicationContext()).dataIdRepo().insert(dataId);
                }
            });
        }});
    }};

    private final Runnable reConnectInterrupterWS = null;
    /**
     * One flag per pager position, in page order from 0 to 4. notifyFragmentReadyByPosition sets
     * the flags and replaces the array with null once all are true.
     */
    private boolean[] leftToRightFragmentReady = new boolean[5];

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkFirebaseData(intent);
    }

    /**
     * Acts on push data carried by a launching or new intent. A chat push opens a chat with the
     * message sender, and a trip push selects the trip tab. Intents without push data throw inside
     * extractData, and the catch only logs them.
     */
    private void checkFirebaseData(Intent intent) {
        try {
            Log.e("checkFirebaseData", intent.toString());
            final Firebase.Data pushData = Firebase.extractData(intent);

            if (pushData.payload.handler.equals("chat")) {
                getFragment(Chat.class).startChatWithUser(pushData.getData(ChatMessage.class).from);
            } else if (pushData.payload.handler.equals("trip")) {
                onChangeFragment(FRAGMENT_TRIP);
            }
        } catch (Throwable e) {
            Log.e("checkFirebaseData", e.toString());
        }
    }

    /**
     * Strict lookup used by pages. Unlike findReceiver it never returns null, and an unknown
     * handler or command throws a RuntimeException with no message.
     */
    @NonNull
    public Data.Receiver getWebSocketCommand(String handler, String command) {
        HashMap<String, Data.Receiver> cmdsMap = receivers.get(handler);
        if (cmdsMap == null) throw new RuntimeException();
        Data.Receiver receiver = cmdsMap.get(command);
        if (receiver == null) throw new RuntimeException();
        return receiver;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The saved state is not passed on, so no fragments are restored. The pager's getItem then
        // builds fresh pages and registers them in objects, which is cleared on the next line.
        super.onCreate(null);
        objects.clear();
        instance = this;

        // The updaters are static, so callbacks added for an earlier activity would otherwise stay
        // attached to them.
        tripDtoUpdater.clearCallbacks();
        userDtoUpdater.clearCallbacks();
        locationDtoUpdater.clearCallbacks();
        final DataIdRepo dataIdRepo = AppDatabase.getInstance(this).dataIdRepo();

        // When the tripDtoUpdater needs a trip by key, it first tries the local cache. It returns
        // the stored TripDto, or null when no row of type "trip" exists for that key.
        tripDtoUpdater.setDatabaseInterceptor(key -> {
            final DataId trip = dataIdRepo.getDataByTypeItem("trip", key);
            return trip == null ? null : trip.getData(TripDto.class);
        });

        userDtoUpdater.setDatabaseInterceptor(key -> {
            final DataId user = dataIdRepo.getDataByTypeItem("user", key);
            return user == null ? null : user.getData(UserDto.class);
        });

        setContentView(R.layout.main);
        // Keeps the display on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        appDatabase = AppDatabase.getInstance(getApplicationContext());

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        objects.put(R.id.drawer_layout, drawer);

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            // Dialog built once with the drawer listener. Each time its view is built, it shows
            // the current Session.role and wires the customer and driver buttons to onClick.
            private final MainDialog changeRoleDialog = new MainDialog(Main.this) {

                @NonNull
                @Override
                protected View getView(@Nullable Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
                    final View view = inflater.inflate(R.layout.main_side_menu_change_role, container, false);
                    final String role = Main.this.getString(Session.role.equals("driver")
                            ? R.string.profile_role_driver
                            : R.string.profile_role_customer);
                    ((TextView) view.findViewById(R.id.role)).setText(Main.this.getString(R.string.dialog_change_role_description, role));
                    view.findViewById(R.id.customer).setOnClickListener(this);
                    view.findViewById(R.id.driver).setOnClickListener(this);
                    return view;
                }

                @Override
                public void onClick(View v) {
                    // The new role comes from the clicked button's tag.
                    final String newRole = String.valueOf(v.getTag());
                    API.User.changeRole(newRole, response -> {
                        // When the role is stored, onUnauthorized is called without removing the
                        // session. Its runnable closes the dialog, finishes this activity without
                        // a transition animation and restarts from Splash, so the pages are
                        // rebuilt for the new role.
                        if (Session.updateRole(getContext(), newRole)) {
                            Main.onUnauthorized(false, () -> {
                                cancel();
                                Main.this.finish();
                                Main.this.overridePendingTransition(0, 0);
                                Main.this.startActivity(new Intent(getContext(), Splash.class));
                            });
                        }
                    }, error -> Txt.failed(Main.this.getBaseContext(), error));
                }

            };

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The checks are independent ifs. An id that matches none of them only closes the
                // drawer.
                if (item.getItemId() == R.id.settings) {
                    startActivity(new Intent(Main.this, Settings.class));
                }
                if (item.getItemId() == R.id.vehicles) {
                    startActivity(new Intent(Main.this, Vehicles.class));
                }
                if (item.getItemId() == R.id.support) {
                    startActivity(new Intent(Main.this, Support.class));
                }
                if (item.getItemId() == R.id.currency) {
                    ChangeCurrencyDialog.getInstance(getSupportFragmentManager(), null).show();
                }
                if (item.getItemId() == R.id.role) {
                    changeRoleDialog.show();
                }
                if (item.getItemId() == R.id.exit) {
                    // The server logout runs first. Only when the local session was removed does
                    // onUnauthorized run, which cancels calls, closes the socket and opens Splash.
                    // A failed request only shows the error.
                    API.Auth.logout(
                            response -> {
                                if (Session.removeSession(getBaseContext())) {
                                    Main.onUnauthorized();
                                }
                            },
                            error -> Txt.failed(getBaseContext(), error));
                }
                // Returning true marks the item as handled, and the drawer always closes, whatever
                // the item was.
                drawer.closeDrawer(Gravity.START);
                return true;
            }
        });

        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);

        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();

        SharedPreferences sharedPreferences = getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);


        // objects.set both registers the pager under its id and returns it, so the same instance
        // is configured below and found later by id.
        final CustomViewPager viewPager = objects.set(R.id.viewPager, findViewById(R.id.viewPager));
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), -1) {

            // The role picks the page variant. Any role other than "customer" or "driver" throws
            // when the pager first asks for the search or trip page.
            private Search getNewSearchFragment() {
                if ("customer".equals(Session.role)) {
                    return new Search.Customer();
                }
                if ("driver".equals(Session.role)) {
                    return new Search.Driver();
                }
                throw new RuntimeException("Not fount role for getNewSearchFragment()!");
            }

            private Trip getNewTripFragment() {
                if ("customer".equals(Session.role)) {
                    return new Trip.Customer();
                }
                if ("driver".equals(Session.role)) {
                    return new Trip.Driver();
                }
                throw new RuntimeException("Not fount role for getNewTripFragment()!");
            }

            @Override
            public int getCount() {
                return 5;
            }

            // Pages in order: 0 chat, 1 trip, 2 search, 3 radio, 4 profile. Each new instance
            // replaces the entry under its menu id, so lookups through objects reach the page the
            // pager shows. This order must match getPosition below and the readiness flags.
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return objects.setOrReplace(FRAGMENT_CHAT, new Chat().init(R.string.dashboard_title_chat, FRAGMENT_CHAT));
                    case 1:
                        return objects.setOrReplace(FRAGMENT_TRIP, getNewTripFragment().init(R.string.dashboard_title_trip, FRAGMENT_TRIP));
                    case 2:
                        return objects.setOrReplace(FRAGMENT_SEARCH, getNewSearchFragment().init(R.string.dashboard_title_search, FRAGMENT_SEARCH));
                    case 3:
                        return objects.setOrReplace(FRAGMENT_RADIO, new Radio().init(R.string.dashboard_title_radio, FRAGMENT_RADIO));
                    case 4:
                        return objects.setOrReplace(FRAGMENT_PROFILE, new com.mitato.vamos.fragment.main.Profile().init(R.string.dashboard_title_profile, FRAGMENT_PROFILE));
                }
                throw new RuntimeException("No fragment for position = " + position);
            }

        });
        // A limit of 5 with only five pages keeps every page created, so all five register in
        // objects and stay there while the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setPagingEnabled(false);
        // Starts on the search page, index 2, which is the same page the bottom bar selects later.
        viewPager.setCurrentItem(2);

        // Runs after the pager is attached. It handles location permission, wires the bottom bar
        // and registers the push receiver.
        viewPager.post(() -> {
            // Request code 1. When checkRequest returns true the listener starts now. Otherwise
            // onRequestPermissionsResult starts it once both location permissions are granted.
            if (PermissionQuick.checkRequest(this, 1, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                registrationLocationListener();
            }

            final BottomNavigationView bnv = objects.set(R.id.bnv, findViewById(R.id.bnv));
            bnv.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

                private final SharedPreferences.Editor editor = sharedPreferences.edit();

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // The page is found by the tapped menu id, which is also its key in objects.
                    final Fragment fragment = objects.get(item.getItemId(), Fragment.class);

                    // The bar's tag holds the currently selected page. getSelectedFragment and
                    // onBackPressed read it, so it must be set before the menu is rebuilt below.
                    bnv.setTag(fragment);

                    int position = getPosition(item);

                    // Stores the chosen pager position under "lastFocusPage" in this class's
                    // private preferences.
                    editor.putInt("lastFocusPage", position).apply();
                    viewPager.setCurrentItem(position, false);
                    setTitle(fragment.titleRes);
                    // Rebuilding the menu makes onCreateOptionsMenu ask the newly selected page
                    // for its items.
                    invalidateOptionsMenu();
                    return true;
                }

                // Maps a menu id to its pager index, matching getItem's order. For example,
                // FRAGMENT_RADIO maps to 3. Any other id throws.
                private int getPosition(@NonNull MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case FRAGMENT_CHAT:
                            return 0;
                        case FRAGMENT_TRIP:
                            return 1;
                        case FRAGMENT_SEARCH:
                            return 2;
                        case FRAGMENT_RADIO:
                            return 3;
                        case FRAGMENT_PROFILE:
                            return 4;
                    }
                    throw new RuntimeException();
                }

            });

            // Selecting after the listener is attached runs it once. That sets the bar's tag, the
            // title and the pager position for the search page.
            bnv.setSelectedItemId(FRAGMENT_SEARCH);

            // Receives push payloads that the app broadcasts internally and sends them through the
            // same dispatch as socket messages. Failures, including unknown commands, are only
            // logged.
            pushReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        final Firebase.Data pushData = Firebase.extractData(intent);
                        onReceiveNotification(pushData);
                    } catch (Throwable e) {
                        Log.e("PUSH:MainThread", Txt.des(e));
                    }
                }

            };

            // Registered as not exported, so only broadcasts from this app reach it.
            registerReceiver(pushReceiver, new IntentFilter(Firebase.ACTION_BROADCAST_RECEIVER), RECEIVER_NOT_EXPORTED);
        });


        // From Android 13 on, notifications need a runtime permission, so it is requested when it
        // is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                try {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Finds the receiver for the message's handler and command. An unknown pair throws a
     * NullPointerException from requireNonNull, which both callers catch and log. The receiver
     * runs only when Data.isHandled reports false for the message id.
     */
    private void onReceiveNotification(Data data) throws RuntimeException {
        final Data.Receiver receiver = Objects.requireNonNull(findReceiver(data));
        if (!Data.isHandled(data.id)) receiver.onReceive(data);
    }

    /**
     * Lenient lookup that returns null for an unknown handler or command.
     */
    private Data.Receiver findReceiver(Data data) {
        HashMap<String, Data.Receiver> cmdsMap = receivers.get(data.payload.handler);
        return cmdsMap == null ? null : cmdsMap.get(data.payload.command);
    }

    /**
     * Listens to both GPS and network fixes with zero minimum time and distance, so every fix from
     * either provider goes through onLocationChanged.
     */
    private void registrationLocationListener() {
        locationListener = new LocationListener() {

            private Location oldLocation = null;

            @Override
            public void onLocationChanged(Location location) {
                // The static fields are updated before the callbacks run, so callbacks that read
                // LAT or LON see this fix.
                lastDetectedLocation = location;
                LAT = location.getLatitude();
                LON = location.getLongitude();
                for (LocationCallback locationCallback : new HashSet<>(locationCallbacks)) {
                    locationCallback.onChangeLocation(location);
                }
                try {
                    LocationDto dto = new LocationDto();
                    dto.latitude = (float) location.getLatitude();
                    dto.longitude = (float) location.getLongitude();
                    // The heading is the bearing from the previous fix to this one, or 0 on the
                    // first fix. oldLocation is updated last for this reason.
                    dto.degree = oldLocation != null ? oldLocation.bearingTo(location) : 0.0f;
                    dto.speed = location.getSpeed();
                    WS.setLocation(dto, null);
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.toString());
                }
                oldLocation = location;
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }

        };
        // The listener must be set before these calls. onRequestPermissionsResult uses a non-null
        // listener to avoid registering twice.
        Objects.requireNonNull((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        Objects.requireNonNull((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission in this request stops here. Location listening starts only when
        // both location permissions are held and no listener is registered yet.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (locationListener == null &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            registrationLocationListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the socket only when none exists. It sets up the updater loaders and the socket
     * listener, then watches connectivity. Any failure during setup finishes the activity.
     */
    private void connectWebSocket() {
        if (webSocket == null) {
            try {
                Log.e("WebSoc", "isCreating");
                // When an updater needs a trip, user or location that neither memory nor the
                // database has, it asks the server over the socket. The answer comes back through
                // the matching "onUpdate" receiver.
                tripDtoUpdater.setLoader(new Updater.Loader() {
                    @Override
                    public void onInit() {
                    }

                    @Override
                    public void onExecute(int dataId) {
                        WS.onUpdate("trip", dataId, null);
                    }
                });
                userDtoUpdater.setLoader(new Updater.Loader() {
                    @Override
                    public void onInit() {
                    }

                    @Override
                    public void onExecute(int dataId) {
                        WS.onUpdate("user", dataId, null);
                    }
                });
                locationDtoUpdater.setLoader(new Updater.Loader() {
                    @Override
                    public void onInit() {
                    }

                    @Override
                    public void onExecute(int dataId) {
                        WS.onUpdate("location", dataId, null);
                    }
                });
                (webSocket = new WebSocketFactory().createSocket(Constant.getWebSocketPath())).addListener(new WebSocketAdapter() {
                    // A reconnect happens only for the current socket and while the activity is
                    // alive. The field is replaced by a fresh copy, which then connects
                    // asynchronously.
                    private void recreate(WebSocket webSocket) throws IOException {
                        if (webSocket.equals(Main.this.webSocket) && !isDestroyed()) {
                            Main.this.webSocket = Objects.requireNonNull(Main.this.webSocket).recreate().recreate();
                            Objects.requireNonNull(Main.this.webSocket).connectAsynchronously();
                        }
                    }

                    @Override
                    public void onDisconnected(final WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        Log.e("WebSoc", "onDisconnected");
                        // Events from a replaced or closed-out socket, or after destruction, are
                        // ignored. This is why onUnauthorized clears the field before
                        // disconnecting.
                        if (isDestroyed() || !websocket.equals(webSocket)) return;

                        if (reConnectInterrupterWS != null) {
                            runOnUiThread(() -> reConnectInterrupterWS.run());
                        } else {
                            recreate(websocket);
                        }
                        // Only the trip and search pages are told about the disconnect, on the UI
                        // thread.
                        runOnUiThread(() -> {
                            objects.get(FRAGMENT_TRIP, Fragment.class).onClosedWebSocket();
                            objects.get(FRAGMENT_SEARCH, Fragment.class).onClosedWebSocket();
                        });
                    }

                    @Override
                    public void onConnectError(final WebSocket websocket, WebSocketException exception) throws Exception {
                        if (isDestroyed() || !websocket.equals(webSocket)) return;
                        Txt.printError(exception);
                        // Waits one second on the library's callback thread before the next
                        // attempt, so a server that stays down is retried at most about once a
                        // second.
                        Thread.sleep(1000);
                        recreate(websocket);
                    }

                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        Log.e("WebSoc", "onConnected");
                        super.onConnected(websocket, headers);
                        Log.e("WebSoc", String.valueOf(webSocket == null));
                        // After each connect or reconnect, the updaters re-sync and all five pages
                        // are told, on the UI thread, since they update views.
                        runOnUiThread(() -> {
                            tripDtoUpdater.synchronize();
                            userDtoUpdater.synchronize();
                            locationDtoUpdater.synchronize();

                            objects.get(FRAGMENT_CHAT, Fragment.class).onConnectedWebSocket();
                            objects.get(FRAGMENT_TRIP, Fragment.class).onConnectedWebSocket();
                            objects.get(FRAGMENT_SEARCH, Fragment.class).onConnectedWebSocket();
                            objects.get(FRAGMENT_RADIO, Fragment.class).onConnectedWebSocket();
                            objects.get(FRAGMENT_PROFILE, Fragment.class).onConnectedWebSocket();
                        });
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) {
                        try {
                            Log.e("WebSoc", text);
                            try {
                                // Each raw message is also pushed under the session id in the
                                // realtime database. A failure there is shown to the user but does
                                // not stop the message from being handled.
                                FirebaseDatabase.getInstance().getReference("TEST").child("WS").child(Session.id.toString()).push().setValue(text);
                            } catch (Throwable t) {
                                runOnUiThread(() -> Txt.failed(getApplicationContext(), t));
                            }
                            // Parsing happens on the socket thread and dispatch on the UI thread.
                            // Each stage logs its own failures under its own tag.
                            final Data data = MainTool.Json.GSON.fromJson(text, Data.class);
                            runOnUiThread(() -> {
                                try {
                                    onReceiveNotification(data);
                                } catch (Throwable e) {
                                    Log.e("WS:Main", Txt.des(e));
                                }
                            });
                        } catch (Throwable e) {
                            Log.e("WS:Background", Txt.des(e));
                        }
                    }
                }).connectAsynchronously();

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                changeNetwork = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // On losing connectivity the socket is closed, which leads through
                        // onDisconnected to a reconnect attempt.
                        if (!isOnline(context)) {
                            if (webSocket != null) webSocket.disconnect(WebSocketCloseCode.NORMAL);
                        }
                    }

                    private boolean isOnline(Context context) {
                        ConnectivityManager cm = (ConnectivityManager) Objects.requireNonNull(context.getSystemService(Context.CONNECTIVITY_SERVICE));
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        return netInfo != null && netInfo.isConnected();
                    }
                };

                // On Android 13 and later a receiver registered from code must declare whether it
                // is exported. This connectivity broadcast comes from the system.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(changeNetwork, intentFilter, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(changeNetwork, intentFilter);
                }
            } catch (Exception e) {
                Log.e("WebSoc", e.toString());
                finish();
            }
        }
    }

    /**
     * Each page calls this with its pager position, 0 to 4; a larger value throws. For example,
     * after reports for 2, 0, 1 and 4 the method still waits for 3. On the last report it starts
     * the one-time startup pass, and later calls return at once.
     */
    public void notifyFragmentReadyByPosition(int position) {
        Log.d("WebSocppp", "notifyFragmentReadyByPosition = " + position);
        if (leftToRightFragmentReady == null) return;

        leftToRightFragmentReady[position] = true;
        for (boolean value : leftToRightFragmentReady) {
            if (!value) return;
        }
        // Replacing the array with null marks startup as started, so the thread below is created
        // only once.
        leftToRightFragmentReady = null;

        Log.d("WebSocppp", "before start");
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (!isDestroyed()) {
                            TrueTime.build().withNtpHost("time.apple.com").initialize();

                            // On success, the push token is registered again if the server did not
                            // accept it, and then the socket connects. An error finishes the
                            // activity.
                            API.Info.firstQuery(response -> {
                                if(!response.tokenAccepted){
                                    Firebase.onRegistrationToken(getBaseContext());
                                }
                                connectWebSocket();
                            }, error -> finish());

                            // The launch intent may carry push data. It is handled once and then
                            // replaced with null so it is not handled again.
                            final Intent intent = getIntent();
                            if (intent != null) {
                                runOnUiThread(() -> checkFirebaseData(intent));
                            }
                            setIntent(null);
                        }
                        // The loop ends after one pass that completes. Any exception thrown during
                        // the pass runs the whole pass again.
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
    }

    /**
     * Searches every registered object for an exact class match, so a subclass such as Trip.Driver
     * must be requested by its own class. When no match is found it throws instead of returning
     * null.
     */
    @NonNull
    @Override
    public <T extends MainFragment> T getFragment(@NonNull Class<T> typeClass) {
        for (Object object : objects.values()) {
            if (object.getClass().equals(typeClass)) {
                return typeClass.cast(object);
            }
        }
        throw new RuntimeException(String.format("Can't find `%s`", typeClass));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Until the bottom bar has selected a page, no options menu is shown.
        final Fragment selectedFragment = getSelectedFragment();
        if (selectedFragment == null) return false;
        selectedFragment.onCreateOptionsMenu(menu, getMenuInflater());
        return true;
    }

    /**
     * Returns null before the bottom bar is registered in objects.
     */
    private Fragment getSelectedFragment() {
        final BottomNavigationView bnv = objects.get(R.id.bnv, BottomNavigationView.class);
        return bnv != null ? (Fragment) bnv.getTag() : null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final Fragment selectedFragment = getSelectedFragment();
        return selectedFragment != null && selectedFragment.onOptionsItemSelected(item);
    }

    @Override
    public void onChangeFragment(int keyFragment) {
        // Selecting through the bar runs its listener, which moves the pager and updates the title
        // and menu.
        objects.get(R.id.bnv, BottomNavigationView.class).setSelectedItemId(keyFragment);
    }

    /**
     * Has a side effect: an open drawer is closed and false is returned, so a back press first
     * closes the drawer. It returns true only when the drawer was already closed.
     */
    public boolean sideMenuIsClosed() {
        final DrawerLayout drawer = objects.get(R.id.drawer_layout, DrawerLayout.class);
        final boolean result = drawer.isDrawerOpen(GravityCompat.START);
        if (result) drawer.closeDrawers();
        return !result;
    }

    @Override
    protected void onDestroy() {
        // Each registration is undone only if it happened. The fields are nulled so the steps run
        // at most once.
        if (pushReceiver != null) {
            unregisterReceiver(pushReceiver);
            pushReceiver = null;
        }
        if (changeNetwork != null) {
            unregisterReceiver(changeNetwork);
            changeNetwork = null;
        }
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Objects.requireNonNull(locationManager).removeUpdates(locationListener);
            locationListener = null;
        }
        // Also covers a socket that was never created or was already cleared. The field is nulled,
        // so late adapter events are ignored.
        try {
            webSocket.disconnect();
        } catch (Exception e) {
        } finally {
            webSocket = null;
        }
        // A later Main may already have taken the place; only this one's own entry is cleared.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        final BottomNavigationView bnv = objects.get(R.id.bnv, BottomNavigationView.class);
        final Fragment currentFragment = (Fragment) bnv.getTag();
        final BackHandler backHandler = currentFragment.backHandler;
        // The default back action runs only when the drawer was already closed and the current
        // page's back handler allows it.
        if (sideMenuIsClosed() && checkBack(backHandler)) {
            super.onBackPressed();
        }
    }

    /**
     * Receives every location fix after the static fields are updated. Register through
     * locationCallbacks.
     */
    public interface LocationCallback {
        void onChangeLocation(Location location);
    }

    /**
     * Base class for the five pages. It carries the title and badge ids set by init, an optional
     * back handler, access to the shared updaters and command table, and socket hooks that the
     * activity calls on the UI thread.
     */
    public static class Fragment extends com.mitato.vamos.main.MainFragment<Main> implements BackHandler {

        /**
         * String resource applied as the activity title when this page is selected.
         */
        public int titleRes;
        public int badgeRes;
        public BackHandler backHandler = null;

        public Fragment() {
        }

        /**
         * Returns this, so getItem can create, initialize and register a page in one expression.
         * badgeRes receives the page's menu id.
         */
        public Fragment init(int titleRes, int badgeRes) {
            this.titleRes = titleRes;
            this.badgeRes = badgeRes;
            return this;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Any existing badge is removed first. A count of zero or less leaves none, and a positive
         * count recreates it. For example, 3 shows a badge reading 3 on this page's tab.
         */
        public void setBadgeCount(int countUnSeen) {
            MainTool.safety(() -> {
                final BottomNavigationView bnv = Main.instance.objects.get(R.id.bnv, BottomNavigationView.class);
                bnv.removeBadge(badgeRes);
                if (countUnSeen <= 0) return;
                final BadgeDrawable bd = bnv.getOrCreateBadge(badgeRes);
                bd.setBackgroundColor(bnv.getContext().getResources().getColor(R.color.colorPrimary));
                bd.setBadgeTextColor(bnv.getContext().getResources().getColor(R.color.colorWhite));
                bd.setNumber(countUnSeen);
            });
        }


        /**
         * Each updater getter returns the single static updater that the activity shares with its
         * socket receivers.
         */
        protected final Updater<TripDto> getTripUpdater() {
            return getTypedActivity().tripDtoUpdater;
        }

        protected final Updater<UserDto> getUserUpdater() {
            return getTypedActivity().userDtoUpdater;
        }

        protected final Updater<LocationDto> getLocationUpdater() {
            return getTypedActivity().locationDtoUpdater;
        }

        /**
         * Delegates to the activity's strict lookup, so an unknown handler or action throws.
         */
        protected final Data.Receiver getWebSocketCommand(String handler, String action) {
            return getTypedActivity().getWebSocketCommand(handler, action);
        }

        /**
         * Replaces any earlier handler. onBackPressed reads this field for the selected page.
         */
        public void registerBackHandler(BackHandler backHandler) {
            this.backHandler = backHandler;
        }

        /**
         * A page's back handling defers to whichever handler it registered.
         */
        @Override
        public boolean onBack() {
            return MainActivity.checkBack(this.backHandler);
        }

        /**
         * No-op hook. Only the trip and search pages are told of disconnects, while all five are
         * told of connects.
         */
        protected void onClosedWebSocket() {
        }

        protected void onConnectedWebSocket() {
        }
    }

}
