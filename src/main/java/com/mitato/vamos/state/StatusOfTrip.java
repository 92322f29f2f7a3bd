/*
 * Maps trip status strings to a display color and title string resource through shared constants,
 * with an unknown status as the fallback for unrecognised strings. The constructors are public, so
 * further instances can be created.
 */
package com.mitato.vamos.state;

import com.mitato.vamos.R;

public class StatusOfTrip {

    public static final StatusOfTrip canceled = new StatusOfTrip(R.color.color_status_red, R.string.status_of_trip_canceled);
    public static final StatusOfTrip pending = new StatusOfTrip(R.color.color_status_gray, R.string.status_of_trip_pending);
    public static final StatusOfTrip accepted = new StatusOfTrip(R.color.color_status_green, R.string.status_of_trip_accepted);
    public static final StatusOfTrip performing = new StatusOfTrip(R.color.color_status_green, R.string.status_of_trip_performing);
    public static final StatusOfTrip closed = new StatusOfTrip(R.color.color_status_gray, R.string.status_of_trip_closed);
    private static final StatusOfTrip unknown = new StatusOfTrip(R.color.color_status_gray, R.string.status_of_trip_unknown);

    private final int color, title, description;

    /**
     * Stores 0 as the description, and every built-in constant uses this form, so getDescription
     * returns 0 for them; 0 is never a valid resource id.
     */
    public StatusOfTrip(int color, int title) {
        this(color, title, 0);
    }

    public StatusOfTrip(int color, int title, int description) {
        this.color = color;
        this.title = title;
        this.description = description;
    }

    public static StatusOfTrip findCurrentByString(String current) {
        // Exact, case-sensitive match; unrecognised strings give the gray unknown status, and null
        // throws NullPointerException.
        switch (current) {
            case "canceled":
                return canceled;
            case "pending":
                return pending;
            case "accepted":
                return accepted;
            case "performing":
                return performing;
            case "closed":
                return closed;
            default:
                return unknown;
        }
    }

    public int getColor() {
        return color;
    }

    public int getTitle() {
        return title;
    }

    public int getDescription() {
        return description;
    }
}
