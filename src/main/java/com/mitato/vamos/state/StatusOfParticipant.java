/*
 * Maps participant status strings to fixed display resources: a text color, a background drawable,
 * a title and a description string. Each status is a shared constant, and the private constructor
 * means no other instances exist, so callers can compare statuses by reference.
 * findCurrentByString picks the constant for a status string and falls back to a hidden unknown
 * status, whose resource ids callers then read through the getters.
 */
package com.mitato.vamos.state;

import com.mitato.vamos.R;

public class StatusOfParticipant {

    /**
     * The two canceled statuses share the red color and background and differ only in their title
     * and description texts.
     */
    public static final StatusOfParticipant canceled_c = new StatusOfParticipant(R.color.color_status_red, R.drawable.status_background_red, R.string.status_of_participant_canceled_c, R.string.status_of_participant_canceled_c_description);
    public static final StatusOfParticipant canceled_d = new StatusOfParticipant(R.color.color_status_red, R.drawable.status_background_red, R.string.status_of_participant_canceled_d, R.string.status_of_participant_canceled_d_description);
    public static final StatusOfParticipant pending = new StatusOfParticipant(R.color.color_status_gray, R.drawable.status_background_gray, R.string.status_of_participant_pending, R.string.status_of_participant_pending_description);
    public static final StatusOfParticipant accepted = new StatusOfParticipant(R.color.color_status_green, R.drawable.status_background_green, R.string.status_of_participant_accepted, R.string.status_of_participant_accepted_description);
    public static final StatusOfParticipant landing = new StatusOfParticipant(R.color.color_status_green, R.drawable.status_background_green, R.string.status_of_participant_landing, R.string.status_of_participant_landing_description);
    /**
     * aboard is the only status whose text color differs from its background's family: accent
     * color on a green background.
     */
    public static final StatusOfParticipant aboard = new StatusOfParticipant(R.color.colorAccent, R.drawable.status_background_green, R.string.status_of_participant_aboard, R.string.status_of_participant_aboard_description);
    public static final StatusOfParticipant completed = new StatusOfParticipant(R.color.color_status_gray, R.drawable.status_background_gray, R.string.status_of_participant_completed, R.string.status_of_participant_completed_description);
    /**
     * Private, so it is reachable only as the fallback of findCurrentByString.
     */
    private static final StatusOfParticipant _unknown = new StatusOfParticipant(R.color.color_status_gray, R.drawable.status_background_gray, R.string.status_of_participant_unknown, R.string.status_of_participant_unknown_description);

    /**
     * Each field holds an Android resource id, not a resolved color or text, so it must go through
     * Resources or a Context to be shown.
     */
    private final int color, background, title, description;

    private StatusOfParticipant(int color, int background, int title, int description) {
        this.color = color;
        this.background = background;
        this.title = title;
        this.description = description;
    }

    public static StatusOfParticipant findCurrentByString(String current) {
        // Matching is exact and case-sensitive, so "Pending" yields _unknown; a null argument
        // throws NullPointerException because a string switch calls hashCode.
        switch (current) {
            case "pending":
                return pending;
            case "accepted":
                return accepted;
            case "landing":
                return landing;
            case "aboard":
                return aboard;
            case "completed":
                return completed;
            case "canceled_c":
                return canceled_c;
            case "canceled_d":
                return canceled_d;
            default:
                return _unknown;
        }
    }

    public int getDescription() {
        return description;
    }

    public int getBackground() {
        return background;
    }

    public int getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }
}
