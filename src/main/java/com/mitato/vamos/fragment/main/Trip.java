package com.mitato.vamos.fragment.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.activity.NewTrip;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.dialog.best.RateDialog;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainFragment;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.QuickAlertDialog;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.TripDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.input.trip.ActionDriverBet;
import com.mitato.vamos.model.local.NewVote;
import com.mitato.vamos.model.output.BeepToCustomer;
import com.mitato.vamos.model.output.NewStatusOfTrip;
import com.mitato.vamos.model.output.OutputStatusOfParticipant;
import com.mitato.vamos.state.StatusOfParticipant;
import com.mitato.vamos.state.StatusOfTrip;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Placeholder;
import com.mitato.vamos.tool.Updater;
import com.mitato.vamos.tool.WS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Dashboard list of the user's trips, as named by the server's trip/onSynchronize, with a detail
 * panel for one trip. Each trip is followed through the trip updater; Customer and Driver add the
 * actions of their role.
 */
public abstract class Trip extends Main.Fragment {
    /**
     * Newest first, so the first active trip found is the latest one.
     */
    protected final FastCollection.Model<TripDto> trips = new FastCollection.Model<>();
    private final HashMap<Integer, Updater.Callback<TripDto>> followed = new HashMap<>();
    private Updater.Node<UserDto> users;
    private BaseAdapter adapter;
    private Placeholder placeholder;
    private View detailPanel, driverView;
    private TextView statusView, timeView, driverNameView;
    private ImageView driverAvatarView;
    private LinearLayout participantsView;
    protected Button nextView, cancelView, hideView;
    /**
     * Id of the trip shown in the detail panel; 0 when the panel is closed.
     */
    private int focusId = 0;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dashboard_trip, container, false);
        placeholder = new Placeholder(rootView.findViewById(R.id.placeholder));
        // Names and avatars arrive later than trips; each arrival redraws the open detail.
        users = new Updater.Node<>(getUserUpdater(), new Updater.Callback<UserDto>() {
            @Override
            public void onUpdate(final UserDto item) {
                // The updater may not hold the trip yet, in which case nothing is redrawn.
                final TripDto trip = focusId != 0 ? getTripUpdater().get(focusId) : null;
                if (trip != null) onDrawDetail(trip);
            }
        });
        final ListView listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return trips.size();
            }

            @Override
            public TripDto getItem(final int position) {
                return trips.get(position);
            }

            @Override
            public long getItemId(final int position) {
                // Row ids are trip ids.
                return getItem(position).id;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // A recycled row carries its holder in the tag, so its views are reused instead of
                // inflated again.
                final Holder holder = convertView == null ? new Holder() : (Holder) convertView.getTag();
                holder.onDraw(getItem(position));
                holder.rootView.setTag(holder);
                return holder.rootView;
            }

            class Holder extends MainTool.ViewHolder<TripDto> {
                private final View rootView = View.inflate(getTypedActivity(), R.layout.dashboard_trip_item, null);
                private final TextView
                        statusView = rootView.findViewById(R.id.status),
                        routeView = rootView.findViewById(R.id.route),
                        timeView = rootView.findViewById(R.id.time),
                        paymentView = rootView.findViewById(R.id.payment);

                @Override
                protected void onDraw() {
                    final StatusOfTrip status = StatusOfTrip.findCurrentByString(item.status);
                    statusView.setText(status.getTitle());
                    statusView.setTextColor(getResources().getColor(status.getColor()));
                    // A customer sees the route of their own chunk; a driver sees the main one.
                    final TripDto.Participant.Customer chunk = getRouteChunk(item);
                    // With no chunk the texts are cleared, so a recycled row does not keep another
                    // trip's route or price.
                    routeView.setText(chunk != null ? getString(R.string.dashboard_trip_route,
                            chunk.location.departure.text, chunk.location.arrival.text) : null);
                    paymentView.setText(chunk != null ? chunk.payment.getPriceWithCurrencyCode() : null);
                    timeView.setText(MainFragment.orElse(item.getDepartureString(), getString(R.string.dashboard_trip_now)));
                }
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> setFocusTrip(trips.get(position)));
        detailPanel = rootView.findViewById(R.id.detailPanel);
        statusView = rootView.findViewById(R.id.detailStatus);
        timeView = rootView.findViewById(R.id.detailTime);
        driverView = rootView.findViewById(R.id.detailDriver);
        driverView.setOnClickListener(getTypedActivity().onClickListenerShowProfileByUserDto);
        driverAvatarView = rootView.findViewById(R.id.detailDriverAvatar);
        driverNameView = rootView.findViewById(R.id.detailDriverName);
        participantsView = rootView.findViewById(R.id.detailParticipants);
        nextView = rootView.findViewById(R.id.detailNext);
        cancelView = rootView.findViewById(R.id.detailCancel);
        hideView = rootView.findViewById(R.id.detailHide);
        rootView.findViewById(R.id.detailClose).setOnClickListener(v -> setDetailVisibility(false));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position 1 is this fragment's slot in the main activity's pager.
        getTypedActivity().notifyFragmentReadyByPosition(1);
    }

    /**
     * The server answers with trip/onSynchronize, which Main hands to onSynchronize.
     */
    @Override
    protected void onConnectedWebSocket() {
        // Each connect asks for the full list again, so the list is brought up to date after a
        // reconnect.
        WS.Trip.onSynchronize(Session.role, null);
    }

    /**
     * The ids are the server's full list of my trips, in ascending order. Trips no longer listed
     * are dropped; every listed one is followed.
     */
    public void onSynchronize(final int[] tripIds) {
        // Iterate over a copy of the ids, because unfollow removes entries from followed and would
        // break an iteration over the live key set.
        for (final Integer id : new ArrayList<>(followed.keySet())) {
            // binarySearch only works on ascending input; with unsorted ids, trips still listed
            // could be reported missing and dropped.
            if (Arrays.binarySearch(tripIds, id) < 0) unfollow(id);
        }
        // follow skips ids that are already followed, so repeated synchronizations do not request
        // the same trip twice.
        for (final int id : tripIds) follow(id);
        // Runs even when nothing was added or dropped, so the list, placeholder and subclass hook
        // are refreshed after every synchronization; unfollow does not refresh them itself.
        onChangeTrips();
    }

    public void setFocusTrip(final TripDto trip) {
        // focusId is set before onUpdateTrip, so that call already sees this trip as focused and
        // draws the panel.
        focusId = trip.id;
        // Keeps later updates of this trip redrawing the panel; a trip already followed is not
        // requested again.
        follow(trip.id);
        onUpdateTrip(trip);
        setDetailVisibility(true);
    }

    /**
     * Shows the trip as the updater now holds it, or follows it until it arrives.
     */
    public void onRedrawTrip(final Integer tripId) {
        final TripDto trip = getTripUpdater().get(tripId);
        // When the trip is not cached yet it only joins the list once it arrives; the focus is
        // left unchanged.
        if (trip != null) setFocusTrip(trip);
        else follow(tripId);
    }

    /**
     * An open panel closes on back; closing it forgets the focused trip.
     */
    public void setDetailVisibility(final boolean visible) {
        detailPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) focusId = 0;
        registerBackHandler(visible ? () -> {
            setDetailVisibility(false);
            return false;
        } : null);
    }

    /**
     * position is the pager position of the page that asks (Search passes its own, 2). NewTrip
     * starts with the points chosen in Search.Customer; its result comes back to
     * Customer.onActivityResult.
     */
    public void beginCreatingTrip(final int position) {
        final Search.Customer search = getTypedActivity().objects.get(Main.FRAGMENT_SEARCH, Search.Customer.class);
        startActivityForResult(new Intent(getTypedActivity(), NewTrip.class)
                .putExtra("departure", search.getDepartureSearch())
                .putExtra("arrival", search.getArrivalSearch()), NewTrip.REQUEST_CREATE);
    }

    /**
     * A participant's status changed on the server: its sound plays and the cached trip takes the
     * new chunk, or the trip is fetched when it is not cached yet.
     */
    public void onStatusOfParticipant(final TripDto.Participant.Customer participant) {
        // The sound plays even when the trip is not cached.
        Main.playPublicSound(requireContext(), participant.getNotificationSoundForChangeStatus());
        final TripDto trip = getTripUpdater().get(participant.trip);
        if (trip == null) {
            // The participant is not merged here; the fetched trip arrives through follow's
            // callback.
            follow(participant.trip);
            return;
        }
        final List<TripDto.Participant.Customer> participants = trip.customer.participants;
        for (int i = 0; i < participants.size(); i++) {
            // Chunks match by id with equals, since id is an object and == would compare
            // references.
            if (participants.get(i).id.equals(participant.id)) {
                participants.set(i, participant);
                // The change is only written through save(); nothing here redraws the panel
                // directly.
                trip.save();
                return;
            }
        }
        // An unknown chunk is appended, which is how onAddLikeParticipant adds a new pending
        // participant.
        participants.add(participant);
        trip.save();
    }

    protected final void follow(final int tripId) {
        if (followed.containsKey(tripId)) return;
        final Updater.Callback<TripDto> callback = new Updater.Callback<TripDto>() {
            @Override
            public void onUpdate(final TripDto trip) {
                // An update posted before unfollow may still arrive; it is dropped.
                if (followed.get(trip.id) == this) onUpdateTrip(trip);
            }
        };
        followed.put(tripId, callback);
        getTripUpdater().requestItem(tripId, callback);
    }

    private void unfollow(final int tripId) {
        // Removing the entry first means a late update for this trip fails the identity check in
        // follow's callback and is ignored.
        getTripUpdater().removeCallback(followed.remove(tripId));
        // The list is not redrawn here; callers run onChangeTrips afterwards.
        final int position = trips.findPositionById(tripId);
        if (position >= 0) trips.remove(position);
        // Closing the panel also resets focusId to 0.
        if (focusId == tripId) setDetailVisibility(false);
    }

    private void onUpdateTrip(final TripDto trip) {
        // Insert or replace by id, so the list never holds two entries for one trip.
        final int position = trips.findPositionById(trip.id);
        if (position < 0) trips.add(trip);
        else trips.set(position, trip);
        onChangeTrips();
        // Only the focused trip redraws the panel; updates to other trips only touch the list.
        if (trip.id == focusId) onDrawDetail(trip);
    }

    private void onChangeTrips() {
        // Descending ids put the newest trip first, e.g. ids 3, 7, 5 become 7, 5, 3;
        // Customer.onChangedTrips relies on this to pick the latest active trip.
        trips.sort((t1, t2) -> Integer.compare(t2.id, t1.id));
        adapter.notifyDataSetChanged();
        placeholder.visible(trips.isEmpty());
        onChangedTrips();
    }

    /**
     * Called after every change of the list.
     */
    protected void onChangedTrips() {
    }

    private TripDto.Participant.Customer getRouteChunk(final TripDto trip) {
        final TripDto.Participant.Customer own = trip.customer.findChunkById(Session.id);
        return own != null ? own : trip.customer.findMainChunk();
    }

    private void onDrawDetail(final TripDto trip) {
        final StatusOfTrip status = StatusOfTrip.findCurrentByString(trip.status);
        statusView.setText(status.getTitle());
        statusView.setTextColor(getResources().getColor(status.getColor()));
        timeView.setText(MainFragment.orElse(trip.getDepartureString(), getString(R.string.dashboard_trip_now)));
        // The driver header shows to customers once a driver is assigned; its tag opens the profile.
        final UserDto driver = trip.driver.id != 0 && trip.driver.id != Session.id ? users.get(trip.driver.id) : null;
        driverView.setVisibility(driver != null ? View.VISIBLE : View.GONE);
        // The tag is cleared when hidden, so the profile click listener never gets a stale user.
        driverView.setTag(driver);
        if (driver != null) {
            MainTool.loadImage("userAvatar", driver.avatar, driverAvatarView, null);
            driverNameView.setText(driver.name);
        }
        // Rows are rebuilt on every draw, so each redraw starts from fresh rows.
        participantsView.removeAllViews();
        for (final TripDto.Participant.Customer participant : trip.getParticipantsWithoutDriver()) {
            final View row = getLayoutInflater().inflate(R.layout.dashboard_trip_participant, participantsView, false);
            // May be null until the user loads; name and avatar stay empty until the users
            // callback redraws the panel.
            final UserDto user = users.get(participant.customer);
            final ImageView avatarView = row.findViewById(R.id.avatar);
            MainTool.loadImage("userAvatar", user != null ? user.avatar : null, avatarView, null);
            avatarView.setTag(user);
            avatarView.setOnClickListener(getTypedActivity().onClickListenerShowProfileByUserDto);
            ((TextView) row.findViewById(R.id.name)).setText(user != null ? user.name : null);
            final StatusOfParticipant statusOfParticipant = StatusOfParticipant.findCurrentByString(participant.status);
            final TextView statusOfParticipantView = row.findViewById(R.id.status);
            statusOfParticipantView.setText(statusOfParticipant.getTitle());
            statusOfParticipantView.setTextColor(getResources().getColor(statusOfParticipant.getColor()));
            statusOfParticipantView.setBackgroundResource(statusOfParticipant.getBackground());
            ((TextView) row.findViewById(R.id.description)).setText(statusOfParticipant.getDescription());
            ((TextView) row.findViewById(R.id.route)).setText(getString(R.string.dashboard_trip_route,
                    participant.location.departure.text, participant.location.arrival.text));
            ((TextView) row.findViewById(R.id.payment)).setText(participant.payment.getPriceWithCurrencyCode());
            onDrawParticipant(row, trip, participant);
            participantsView.addView(row);
        }
        // The action buttons are shared by every trip, so they are reset before the role shows the
        // ones that apply.
        nextView.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        hideView.setVisibility(View.GONE);
        onDrawActions(trip);
    }

    /**
     * Shows the row's buttons (next, beep, cancel, rate) that this role may use; all start hidden.
     */
    protected abstract void onDrawParticipant(View row, TripDto trip, TripDto.Participant.Customer participant);

    /**
     * Shows the trip's buttons (nextView, cancelView, hideView) that this role may use; all start
     * hidden.
     */
    protected abstract void onDrawActions(TripDto trip);

    protected static void showButton(final Button button, final CharSequence text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * After the server accepts, the trip is dropped from the list and the panel closes.
     */
    protected final void onHide(final TripDto trip) {
        // unfollow drops the trip and closes its panel but does not refresh the list, so
        // onChangeTrips follows.
        API.Trip.hide(trip.id, o -> {
            unfollow(trip.id);
            onChangeTrips();
        }, e -> Txt.failed(requireContext(), e));
    }

    /**
     * Asks for confirmation, then sends the new status and applies it to the local trip, as
     * Search does when a customer cancels.
     */
    protected final void changeStatusOfParticipant(final TripDto trip, final TripDto.Participant.Customer participant, final OutputStatusOfParticipant osp) {
        QuickAlertDialog.create(requireContext(), new QuickAlertDialog.Button((dialog, which) -> {
            // Runs only when the dialog's button is pressed; the local status changes only after
            // the server accepts.
            API.Trip.statusOfParticipant(osp, o -> {
                participant.status = osp.status;
                trip.save();
            }, e -> Txt.failed(requireContext(), e));
            // The dialog closes as soon as the request is sent, before any answer.
            dialog.cancel();
        })).show();
    }

    /**
     * Rates the other side of a completed participation; the vote is kept on the chunk so the
     * customer's button shows only once.
     */
    protected final void onRate(final TripDto trip, final TripDto.Participant.Customer participant, final int userId) {
        RateDialog.getInstance(getChildFragmentManager(), new NewVote(trip.id, userId), vote -> {
            // Setting driverVote is what hides the customer's rate button on the next draw.
            participant.driverVote = vote;
            trip.save();
        }).show();
    }

    public static final class Customer extends Trip {
        /**
         * Trip id Search.Customer was last told to show; -1 makes the next change tell it again.
         */
        private int searchTripId = -1;

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Other requests and cancelled creation are ignored; on RESULT_OK the intent is
            // expected to carry the trip.
            if (requestCode != NewTrip.REQUEST_CREATE || resultCode != Activity.RESULT_OK) return;
            final TripDto trip = (TripDto) data.getSerializableExtra("trip");
            getSearch().tripDidCreated(trip);
            // Search was already told about the new trip, so recording it here keeps
            // onChangedTrips from telling it again.
            searchTripId = trip.id;
            // The new trip joins the list once the updater delivers it.
            follow(trip.id);
        }

        /**
         * Search shows my newest trip in which I still take part, or 0 for none. It is told only
         * when that changes, so a running search is not reset by unrelated updates.
         */
        @Override
        protected void onChangedTrips() {
            int tripId = 0;
            // Trips are sorted newest first, so the first match is the latest active trip.
            for (final TripDto trip : trips) {
                final TripDto.Participant.Customer own = trip.customer.findChunkById(Session.id);
                if (trip.isActive() && own != null && own.isRealActiveParticipant()) {
                    tripId = trip.id;
                    break;
                }
            }
            // E.g. searchTripId -1 with no active trip gives 0, so Search is told 0 once; further
            // changes that still give 0 tell it nothing.
            if (tripId != searchTripId) getSearch().onInvalidatePresentationByTripId(searchTripId = tripId);
        }

        /**
         * Search hides itself on a closed socket, so it is told again after the next
         * synchronization.
         */
        @Override
        protected void onClosedWebSocket() {
            // -1 never equals a trip id or 0, so the next onChangedTrips always tells Search.
            searchTripId = -1;
        }

        private Search.Customer getSearch() {
            return getTypedActivity().objects.get(Main.FRAGMENT_SEARCH, Search.Customer.class);
        }

        /**
         * Only my own row has buttons: cancel while I take part, rate the driver once completed.
         */
        @Override
        protected void onDrawParticipant(final View row, final TripDto trip, final TripDto.Participant.Customer participant) {
            // customer is compared with equals, so an object id is compared by value.
            if (!participant.customer.equals(Session.id)) return;
            if (participant.isRealActiveParticipant()) {
                showButton(row.findViewById(R.id.cancel), getString(R.string.dashboard_trip_cancel),
                        v -> changeStatusOfParticipant(trip, participant, new OutputStatusOfParticipant(trip.id, "canceled_c")));
            }
            // A driver must be assigned to be rated, and a recorded vote hides the button.
            if (participant.status.equals("completed") && trip.driver.id != 0 && participant.driverVote == null) {
                showButton(row.findViewById(R.id.rate), getString(R.string.dashboard_trip_rate), v -> onRate(trip, participant, trip.driver.id));
            }
        }

        /**
         * A trip can be hidden once it is over for me.
         */
        @Override
        protected void onDrawActions(final TripDto trip) {
            final TripDto.Participant.Customer own = trip.customer.findChunkById(Session.id);
            if (!trip.isActive() || own == null || !own.isRealActiveParticipant()) {
                showButton(hideView, getString(R.string.dashboard_trip_hide), v -> onHide(trip));
            }
        }
    }

    public static final class Driver extends Trip {
        private static final List<String>
                TRIP_FLOW = Arrays.asList("pending", "accepted", "performing", "closed"),
                PARTICIPANT_FLOW = Arrays.asList("pending", "accepted", "landing", "aboard", "completed");

        /**
         * The status after this one in the flow; null at its end or outside it.
         */
        private static String next(final List<String> flow, final String status) {
            // E.g. "landing" is at index 2 in PARTICIPANT_FLOW, giving "aboard"; "completed" is
            // last and "canceled_d" is absent, so both give null.
            final int i = flow.indexOf(status);
            return i >= 0 && i < flow.size() - 1 ? flow.get(i + 1) : null;
        }

        /**
         * A customer asked to join my trip: a new pending participant, merged and announced like a
         * status change.
         */
        public void onAddLikeParticipant(final TripDto.Participant.Customer participant) {
            onStatusOfParticipant(participant);
        }

        /**
         * The customer accepted or cancelled my bet. Either way it leaves Search's pending strip;
         * an accepted trip is opened here.
         */
        public void onActionDriverBet(final ActionDriverBet actionDriverBet) {
            // Throws at once when the bet is missing, before Search is touched.
            final TripDto.Participant.Driver bet = Objects.requireNonNull(actionDriverBet.driverBet);
            // The trip leaves the pending strip whether the bet was accepted or cancelled.
            getTypedActivity().objects.get(Main.FRAGMENT_SEARCH, Search.Driver.class).removeItemFromPending(bet.trip);
            Main.playPublicSound(requireContext());
            if (actionDriverBet.isAccepted()) {
                // Opens the panel when the trip is cached, otherwise only follows it.
                onRedrawTrip(bet.trip);
                getTypedActivity().onChangeFragment(Main.FRAGMENT_TRIP);
            }
        }

        /**
         * Each customer moves one step at a time; cancel while taking part; beep while waiting
         * for pickup; rate once completed. The chunk's vote is the customer's, so a driver may
         * always rate (a new vote replaces the last).
         */
        @Override
        protected void onDrawParticipant(final View row, final TripDto trip, final TripDto.Participant.Customer participant) {
            final String next = next(PARTICIPANT_FLOW, participant.status);
            if (next != null) {
                showButton(row.findViewById(R.id.next), getString(StatusOfParticipant.findCurrentByString(next).getTitle()),
                        v -> changeStatusOfParticipant(trip, participant, new OutputStatusOfParticipant(participant.customer, trip.id, next)));
            }
            if (participant.isRealActiveParticipant()) {
                showButton(row.findViewById(R.id.cancel), getString(R.string.dashboard_trip_cancel),
                        v -> changeStatusOfParticipant(trip, participant, new OutputStatusOfParticipant(participant.customer, trip.id, "canceled_d")));
            }
            // The beep is offered only while the customer waits for pickup.
            if (participant.status.equals("accepted") || participant.status.equals("landing")) {
                showButton(row.findViewById(R.id.beep), getString(R.string.dashboard_trip_beep), v -> API.Trip.Driver.beepToCustomer(
                        new API.Wrapper<BeepToCustomer, Boolean>(new BeepToCustomer(participant.customer, trip.id),
                                delivered -> getTypedActivity().showShortToast(getString(delivered ? R.string.dashboard_trip_beep_sent : R.string.dashboard_trip_beep_failed)),
                                e -> Txt.failed(requireContext(), e))));
            }
            if (participant.status.equals("completed")) {
                showButton(row.findViewById(R.id.rate), getString(R.string.dashboard_trip_rate), v -> onRate(trip, participant, participant.customer));
            }
        }

        /**
         * The trip moves one step at a time or is cancelled while active; once over it can be
         * hidden.
         */
        @Override
        protected void onDrawActions(final TripDto trip) {
            // E.g. "performing" gives "closed"; "closed" is last and "canceled" is outside the
            // flow, so neither shows a next button.
            final String next = next(TRIP_FLOW, trip.status);
            if (next != null) {
                showButton(nextView, getString(StatusOfTrip.findCurrentByString(next).getTitle()), v -> changeStatusOfTrip(trip, next));
            }
            // Cancel and hide never show together: cancel while active, hide once over.
            if (trip.isActive()) {
                showButton(cancelView, getString(R.string.dashboard_trip_cancel_trip), v -> changeStatusOfTrip(trip, "canceled"));
            } else {
                showButton(hideView, getString(R.string.dashboard_trip_hide), v -> onHide(trip));
            }
        }

        private void changeStatusOfTrip(final TripDto trip, final String status) {
            QuickAlertDialog.create(requireContext(), new QuickAlertDialog.Button((dialog, which) -> {
                // The local trip takes the new status only after the server accepts it.
                API.Trip.Driver.statusOfTrip(new NewStatusOfTrip(trip.id, status), o -> trip.withStatus(status).save(),
                        e -> Txt.failed(requireContext(), e));
                dialog.cancel();
            })).show();
        }
    }
}
