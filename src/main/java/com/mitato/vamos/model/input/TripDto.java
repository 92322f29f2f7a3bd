/*
 * Describes a trip and its participants: a status, an optional departure timestamp, and two
 * UserChunk groups, one holding Driver entries and one holding Customer entries. Status strings
 * decide behaviour. isActive rejects canceled and closed trips, and each Customer's status decides
 * whether it counts as an active participant and which notification sound to play. save hands the
 * trip to the shared updater in Main. UserChunk offers lookups and counts over its participant
 * list through the getUserId method common to every Participant.
 */
package com.mitato.vamos.model.input;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import com.mitato.vamos.R;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.main.MainTool;

import java.util.List;
import java.util.Locale;

public class TripDto extends MainModel
{
    public Integer
        id,
        created,
        updated;

    public String
        type = null,
        status;

    public UserChunk<Participant.Driver> driver;
    public UserChunk<Participant.Customer> customer;

    public TripDto()
    {

    }

    /**
     * Unboxes id, so a trip without an id throws NullPointerException here.
     */
    @Override
    public int getId()
    {
        return id;
    }

    /**
     * matches() tests the whole string, so only "canceled" or "closed" count as inactive; a null
     * status throws NullPointerException.
     */
    public boolean isActive()
    {
        return !status.matches("^canceled|closed$");
    }

    public TripDto withStatus(String status)
    {
        this.status = status;

        return this;
    }

    // pushes this trip into the shared trip updater
    public final TripDto save()
    {
        Main.tripDtoUpdater.updateItem(this, true);

        return this;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "TripDto{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", status='" + status + '\'' +
                ", created=" + created +
                ", updated=" + updated +
                ", departure=" + departure +
                ", driver=" + driver +
                ", customer=" + customer +
                '}';
    }

    /**
     * Returns null when no departure timestamp is set; otherwise it formats the timestamp through
     * MainTool.Datetime, passing null as the second argument.
     */
    public String getDepartureString()
    {
        return departure != null ? MainTool.Datetime.getDateStringFromTimestamp(departure, null) : null;
    }

    public Integer departure = null;

    public List<Participant.Customer> getParticipantsWithoutDriver()
    {
        // Double-brace initialisation: an anonymous FastCollection subclass is built from the
        // customer chunk's participants and calls filtered in its initializer before being
        // returned.
        return new FastCollection<Participant.Customer>(customer.participants) {{
            // The predicate is true for entries whose customer id is not 0. Integer.equals
            // compares against a boxed 0, and a null customer id would throw NullPointerException.
            filtered(customer -> !customer.customer.equals(0));
        }};
    }

    /**
     * Common base for Driver and Customer, so UserChunk can look up participants by getUserId
     * whatever their role.
     */
    public static abstract class Participant extends MainModel
    {
        public abstract int getUserId();

        /**
         * Driver entry whose user id is the driver field, carrying a price and an actual flag.
         */
        public static class Driver extends Participant
        {
            public Integer
                id,
                driver,
                created,
                trip;

            public Boolean actual;

            public Float price;

            @Override
            public int getId()
            {
                return id;
            }

            /**
             * Unboxes driver, so a null driver id throws NullPointerException.
             */
            @Override
            public int getUserId()
            {
                return driver;
            }

            @NonNull
            @Override
            public String toString()
            {
                return "Driver{" +
                        "id=" + id +
                        ", driver=" + driver +
                        ", actual=" + actual +
                        ", price=" + price +
                        ", created=" + created +
                        '}';
            }

        }

        /**
         * Customer entry whose payment and location records are created at construction, so a
         * fresh object already has empty nested records to fill.
         */
        public static class Customer extends Participant
        {
            public final Payment payment = new Payment();
            public final Location location = new Location();

            public String
                status,
                comment;

            public Integer
                id,
                trip,
                customer,
                created,
                updated,
                departure;

            public UserDto.Vote driverVote = null;

            @Override
            public int getUserId()
            {
                return customer;
            }

            @Override
            public int getId()
            {
                return id;
            }

            // only participants with a positive customer id are counted as real
            public boolean isRealActiveParticipant()
            {
                // Example: customer 15 with status "landing" is active, while customer 0, or a
                // status of "canceled_c", is not. A null status or null customer throws
                // NullPointerException.
                return customer > 0 && status.matches("^pending|accepted|landing|aboard$");
            }

            /**
             * Maps the status to a raw sound resource: "canceled_c" or "canceled_d" give
             * cancelled, "landing" gives landing, and every other status gives simple_notify.
             */
            @RawRes
            public int getNotificationSoundForChangeStatus()
            {
                if (status.matches("^canceled_[c|d]$"))
                {
                    return R.raw.cancelled;
                }

                else
                {
                    return status.equals("landing") ? R.raw.landing : R.raw.simple_notify;
                }
            }

            @NonNull
            @Override
            public String toString()
            {
                return "Customer{" +
                        "id=" + id +
                        ", trip=" + trip +
                        ", customer=" + customer +
                        ", status='" + status + '\'' +
                        ", created=" + created +
                        ", updated=" + updated +
                        ", departure=" + departure +
                        ", comment='" + comment + '\'' +
                        ", driverVote=" + driverVote +
                        ", payment=" + payment +
                        ", location=" + location +
                        '}';
            }

            /**
             * Price, payment type and currency for one customer.
             */
            public static final class Payment extends MainModel
            {
                public CurrencyDto currency;
                public Float price;
                public String type;

                @NonNull
                @Override
                public String toString()
                {
                    return "Payment{" +
                            "type='" + type + '\'' +
                            ", price=" + price +
                            ", currency=" + currency +
                            '}';
                }

                /**
                 * Formats with two decimals in the device locale; for example, price 12.5 and code
                 * "EUR" give "12.50 EUR" in an English locale. A null currency throws
                 * NullPointerException.
                 */
                public String getPriceWithCurrencyCode()
                {
                    return String.format(Locale.getDefault(), "%.2f %s", price, currency.code);
                }
            }

            /**
             * Departure and arrival points for one customer, both created empty at construction.
             */
            public static final class Location extends MainModel
            {
                public final Point
                    arrival = new Point(),
                    departure = new Point();

                @NonNull
                @Override
                public String toString()
                {
                    return "Location{" +
                            "arrival=" + arrival +
                            ", departure=" + departure +
                            '}';
                }

                /**
                 * A coordinate pair with a text label.
                 */
                public static final class Point extends MainModel
                {
                    public Float
                        latitude,
                        longitude;

                    public String text;

                    @NonNull
                    @Override
                    public String toString()
                    {
                        return "Point{" +
                                "latitude=" + latitude +
                                ", longitude=" + longitude +
                                ", text='" + text + '\'' +
                                '}';
                    }
                }
            }

        }
    }

    /**
     * Groups participants of one role under an id, and findMainChunk matches that id against each
     * participant's getUserId.
     */
    @SuppressWarnings("unused")
    public static final class UserChunk<T extends Participant> extends MainModel
    {
        public int id;
        public List<T> participants;

        public T findMainChunk()
        {
            // Looks up the participant whose user id equals this chunk's id.
            return findChunkById(id);
        }

        /**
         * Linear scan that returns the first participant whose user id matches, or null if none
         * does; a null participants list throws NullPointerException.
         */
        public T findChunkById(int userId)
        {
            for (T item : participants)
            {
                if (item.getUserId() == userId)
                {
                    return item;
                }
            }

            return null;
        }

        /**
         * Counts the participants the filter accepts; for example, three entries with two passing
         * give 2, and an empty list gives 0.
         */
        public int getCountParticipantByCondition(Filter<T> filter)
        {
            int count = 0;
            for (T item : participants)
            {
                if (filter.onFilter(item))
                {
                    count++;
                }
            }

            return count;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "UserChunk{" +
                    "id=" + id +
                    ", participants=" + participants +
                    '}';
        }

        /**
         * Predicate used by getCountParticipantByCondition; returning true counts the item.
         */
        public interface Filter<T extends Participant>
        {
            boolean onFilter(T item);
        }

    }
}
