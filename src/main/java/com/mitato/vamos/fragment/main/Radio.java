/*
 * Shows a searchable list of radio stations loaded through API.Radio.get, with a panel above it
 * that plays or stops the focused station. Playing saves the station as JSON in shared preferences
 * and then starts RadioService with it. Stopping clears that entry and stops the service, and a
 * broadcast matching RadioService.stopIntentFilter also triggers a stop. The panel's playId is the
 * shared state: each list row compares its station id against it to pick a play or stop icon, and
 * every play or stop refreshes the adapter. The panel is set up only after the adapter exists,
 * because its handlers require it.
 */
package com.mitato.vamos.fragment.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.RadioDto;
import com.mitato.vamos.service.RadioService;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Placeholder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Radio extends Main.Fragment {
    /**
     * Kept across views, so a newly built panel and onDestroy can unregister whatever receiver
     * they find here.
     */
    private BroadcastReceiver broadcastReceiver = null;
    /**
     * Kept so the retry set up by the failure handler can repeat the same request with the same
     * success handler.
     */
    private API.Success<RadioDto[]> success;
    /**
     * Null until the station list arrives. The panel button and the stop receiver are installed
     * only after it is set, so their requireNonNull calls find it.
     */
    private BaseAdapter adapter = null;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dashboard_radio, container, false);
        final Resources resources = getResources();

        final Panel panel = new Panel() {

            // One intent serves for both starting and stopping. stopService targets the service by
            // its component, so the extra added in onPlay does not matter there.
            private final Intent playIntent = new Intent(getContext(), RadioService.class);
            private final TextView titleView = rootView.findViewById(R.id.title);
            private final ImageView
                    logotypeView = rootView.findViewById(R.id.logotype),
                    panelActionView = rootView.findViewById(R.id.panelActionView);
            @SuppressLint("UseCompatLoadingForDrawables")
            private final Drawable[] playButtons = new Drawable[]{resources.getDrawable(R.drawable.dashboard_chat_icon_stop), resources.getDrawable(R.drawable.dashboard_chat_icon_play)};
            // Id of the station now playing; 0 stands for nothing playing, and row icons compare
            // against this value.
            private int playId = 0;

            @SuppressWarnings("ConstantConditions")
            @Override
            public boolean onPlay(final RadioDto radioDto) {
                // The station is written before the service starts. If the synchronous commit
                // fails, false is returned and nothing is started, so callers skip the list
                // refresh.
                final SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putString(LAST_START_DTO, MainTool.Json.toString(radioDto));

                if (!editor.commit()) return false;

                final Main typedActivity = getTypedActivity();
                playIntent.putExtra("radioDto", radioDto);

                // From Android 8.0, a service started while the app may be in the background has
                // to be started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) typedActivity.startForegroundService(playIntent);
                else typedActivity.startService(playIntent);

                // Passing false draws the stop icon. playId is set afterwards, so rows redrawn by
                // the caller's refresh mark this station as playing.
                onDraw(radioDto, false);
                playId = radioDto.id;
                return true;
            }

            @Override
            public void onDraw(final RadioDto radioDto, final boolean withoutPlaying) {
                MainTool.loadImage("radioLogotype", false, radioDto.logo, logotypeView, null);
                panelActionView.setImageDrawable(playButtons[withoutPlaying ? 1 : 0]);
                titleView.setText(radioDto.name);
                // Remembers the drawn station, so the panel button can play it again after a stop.
                focusItem = radioDto;
            }

            @Override
            protected void initAfterLoad(@Nullable RadioDto firstDto) {
                panelActionView.setOnClickListener((view) -> {
                    // While something plays, the button stops it; otherwise it plays the focused
                    // station, if there is one. The list refreshes only on true, which stop always
                    // returns.
                    if (playId != 0 ? stop() : focusItem != null && onPlay(focusItem))
                        Objects.requireNonNull(adapter).notifyDataSetChanged();
                });
                // RadioService sends this broadcast when playback ends on its side, so the panel
                // and the list switch back to stopped. A receiver of an earlier view is released
                // first, so only this view's one stays registered.
                if (broadcastReceiver != null) getTypedActivity().unregisterReceiver(broadcastReceiver);
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context context, final Intent intent) {
                        if (stop()) Objects.requireNonNull(adapter).notifyDataSetChanged();
                    }
                };

                // From Android 13, a receiver for broadcasts that are not system ones must be
                // registered with an exported or not-exported flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    getTypedActivity().registerReceiver(broadcastReceiver, RadioService.stopIntentFilter, Context.RECEIVER_EXPORTED);
                else getTypedActivity().registerReceiver(broadcastReceiver, RadioService.stopIntentFilter);

                // A saved station means playback was running when the screen was last left, so it
                // is shown as playing (wasPlaying). Otherwise the first list entry is only shown,
                // not played.
                final String json = getSharedPreferences().getString(LAST_START_DTO, null);
                if (json != null) focusItem = MainTool.Json.toObject(json, RadioDto.class);
                final boolean wasPlaying = focusItem != null;
                focusItem = wasPlaying ? focusItem : firstDto;

                if (focusItem != null) {
                    // A restored station is drawn with the stop icon and gets playId, so its row
                    // also shows stop. The first entry is drawn with the play icon and nothing is
                    // marked playing. With an empty list and nothing saved, the panel stays as
                    // laid out.
                    onDraw(focusItem, !wasPlaying);
                    if (wasPlaying) playId = focusItem.id;
                    Objects.requireNonNull(adapter).notifyDataSetChanged();
                }
            }

            @Override
            public int getPlayingId() {
                return playId;
            }

            @Override
            public boolean stop() {
                // Removing the saved station first keeps the next view load from restoring it as
                // playing; apply writes in the background.
                getSharedPreferences().edit().remove(LAST_START_DTO).apply();
                getTypedActivity().stopService(playIntent);
                if (focusItem != null) onDraw(focusItem, true);
                playId = 0;
                return true;
            }
        };

        // Shows a loading message until the success handler hides it; the retry action is attached
        // by the failure handler.
        final Placeholder placeholder = new Placeholder(rootView.findViewById(R.id.placeholder));
        placeholder.text("Items is loading...").actionText("Try");

        // The success handler is stored in the field as it is passed, so the retry can reuse it.
        API.Radio.get(success = new API.Success<RadioDto[]>() {
            @Override
            public void onHandle(final RadioDto[] radioDtos) throws Throwable {
                placeholder.actionClickListener(null).visible(false);

                final EditText searchTextView = rootView.findViewById(R.id.searchText);
                // A mutable copy for the filtered rows; radioDtos itself stays the full list that
                // each refilter starts from.
                final List<RadioDto> dtos = new ArrayList<>(Arrays.asList(radioDtos));
                ((ListView) rootView.findViewById(R.id.listView)).setAdapter(adapter = new BaseAdapter() {
                    // Rows of the playing station carry a null tag, so clicking them stops
                    // playback. Other rows carry their station, and clicking them starts it
                    // through the panel.
                    private final View.OnClickListener actionClickListener = view -> {
                        final RadioDto radioDto = (RadioDto) view.getTag();
                        if ((radioDto != null ? panel.onPlay(radioDto) : panel.stop()))
                            notifyDataSetChanged();
                    };

                    @Override
                    public int getCount() {
                        return dtos.size();
                    }

                    @Override
                    public void notifyDataSetChanged() {
                        // Every refresh rebuilds the rows from the full array, including refreshes
                        // from the panel and the search field. A station stays when its
                        // lower-cased name contains the lower-cased search text. An empty search
                        // keeps all stations; the text "jazz" keeps a station named "Smooth Jazz".
                        dtos.clear();
                        final String search = searchTextView.getText().toString().toLowerCase();
                        for (final RadioDto radioDto : radioDtos) {
                            if (radioDto.name.toLowerCase().contains(search) && !dtos.add(radioDto))
                                throw new RuntimeException("Runtime error!");
                        }
                        super.notifyDataSetChanged();
                    }

                    @Override
                    public long getItemId(final int i) {
                        return getItem(i).hashCode();
                    }

                    @Override
                    public RadioDto getItem(final int i) {
                        return dtos.get(i);
                    }

                    @NonNull
                    @Override
                    public View getView(final int position, final View convertView, final ViewGroup parent) {
                        // A recycled row carries its Holder as a tag, set just below, so only new
                        // rows inflate a layout.
                        final Holder holder = convertView == null ? new Holder() : (Holder) convertView.getTag();
                        holder.onDraw(getItem(position));
                        holder.rootView.setTag(holder);
                        return holder.rootView;
                    }

                    class Holder extends MainTool.ViewHolder<RadioDto> {

                        /**
                         * Inflated with the activity as context and no parent, since getView hands
                         * it to the list to attach.
                         */
                        private final View rootView = View.inflate(getTypedActivity(), R.layout.dashboard_radio_item, null);
                        private final ImageView
                                logotypeView = rootView.findViewById(R.id.logotype),
                                actionView = rootView.findViewById(R.id.action);
                        private final TextView nameView = rootView.findViewById(R.id.name);

                        private Holder() {
                            // All rows share the adapter's listener; the action view's tag tells
                            // which station a click means.
                            actionView.setOnClickListener(actionClickListener);
                        }

                        @Override
                        protected void onDraw() {
                            // Compared with the panel's playId: a playing row shows the stop icon
                            // and a null tag, and other rows show the play icon with their station
                            // as the tag.
                            final boolean playing = panel.getPlayingId() == item.id;
                            actionView.setImageResource(playing ? R.drawable.dashboard_radio_icon_item_stop : R.drawable.dashboard_radio_icon_item_play);
                            actionView.setTag(playing ? null : item);
                            MainTool.loadImage("radioLogotype", false, item.logo, logotypeView, null);
                            nameView.setText(item.name);
                        }
                    }
                });

                searchTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {

                    }

                    @Override
                    public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {

                    }

                    @Override
                    public void afterTextChanged(final Editable editable) {
                        // Each edit of the search text refilters the list.
                        adapter.notifyDataSetChanged();
                    }
                });

                // Runs after the adapter is set. An empty result passes null, so only a saved
                // station can then be shown.
                panel.initAfterLoad(radioDtos.length > 0 ? radioDtos[0] : null);
            }
        }, new API.Failed() {
            {
                // Installed once, when the handler is built. A retry changes the message, hides
                // the button and repeats the request with the same two handlers.
                placeholder.actionClickListener((view) -> {
                    placeholder.text("Try again load it...").visibleAction(false);
                    API.Radio.get(success, this);
                });
            }

            @Override
            public void onFailed(final API.Error error) {
                // Shows the error with the retry button visible again.
                placeholder.text(error).visibleAction(true).visible(true);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.d("WebSocpppp", "deiit");
        MainTool.safety(() -> {
            // Releases the receiver registered in initAfterLoad and clears the field for any later
            // view.
            getTypedActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        });

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        getTypedActivity().notifyFragmentReadyByPosition(3);
    }

    /**
     * Base class with no-op defaults that report nothing playing and refuse to play or stop. The
     * fragment overrides each method in an anonymous subclass tied to its views.
     */
    public static class Panel {
        public static final String
                PANEL_NOTIFICATION = "panelNotification",
                LAST_START_DTO = "lastStartedDto";

        /**
         * Station the panel shows and plays from its button; null until one is drawn.
         */
        protected RadioDto focusItem = null;

        public int getPlayingId() {
            return 0;
        }

        protected void initAfterLoad(@Nullable RadioDto firstDto) {
        }

        public boolean onPlay(final RadioDto radioDto) {
            return false;
        }

        public void onDraw(final RadioDto radioDto, final boolean withoutPlaying) {

        }

        public boolean stop() {
            return false;
        }
    }
}
