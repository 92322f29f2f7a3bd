/*
 * Plain data holders for a user record and its nested parts: vehicle, interests, networks, photos,
 * form fields, votes, driver data, security contacts and blacklist state, each extending
 * MainModel. Most members are public fields with no validation, so callers must fill every field
 * that a method reads before calling it. A few methods turn raw field values into display values.
 * Vehicle maps its color and root type to a map-pin drawable, Vehicle and DriverData map their
 * review-reason strings to a colored status text through Android Resources, and Field resolves a
 * selector key to its title.
 */
package com.mitato.vamos.model.input;

import android.content.Context;
import android.content.res.Resources;

import com.mitato.vamos.R;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.state.VehicleState;

import java.util.List;

public class UserDto extends MainModel {

    public Integer id;
    public String role;
    public String name;
    public String greeting;
    public Integer created;
    public Integer updated;
    public Float rating;
    public String telephone;
    public Boolean h_telephone;
    public String email;
    public Boolean h_email;
    public String avatar;
    public Integer city;
    /**
     * Left null when the user has no vehicle; getVehicleIcon checks for that and falls back to the
     * generic wheel pin.
     */
    public Vehicle vehicle = null;
    public Boolean online = false;
    public CurrencyDto currency = null;
    public Integer count_trip;
    public Boolean driver_busy;
    public List<Interest> interests;
    public List<Network> networks;
    public List<Photo> photos;
    public List<FieldStatic> fields_static;
    public List<Field> fields;
    public List<Vote> votes;

    /**
     * id must be non-null here, because returning it as int unboxes the Integer.
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * With a vehicle present, this delegates to Vehicle.getIcon, which also needs the vehicle's
     * color and root to be set.
     */
    public int getVehicleIcon() {
        return vehicle != null ? vehicle.getIcon() : R.drawable.main_pin_wheel;
    }

    @Override
    public String toString() {
        return "UserDto{" +
                "id=" + id +
                ", role='" + role + '\'' +
                ", name='" + name + '\'' +
                ", greeting='" + greeting + '\'' +
                ", created=" + created +
                ", updated=" + updated +
                ", rating=" + rating +
                ", telephone='" + telephone + '\'' +
                ", h_telephone=" + h_telephone +
                ", email='" + email + '\'' +
                ", h_email=" + h_email +
                ", avatar='" + avatar + '\'' +
                ", city=" + city +
                ", vehicle=" + vehicle +
                ", currency=" + currency +
                ", count_trip=" + count_trip +
                ", driver_busy=" + driver_busy +
                ", interests=" + interests +
                ", networks=" + networks +
                ", photos=" + photos +
                ", fields_static=" + fields_static +
                ", fields=" + fields +
                ", votes=" + votes +
                '}';
    }

    /**
     * Walks the list from the end so that removing index i only shifts elements already visited,
     * and it removes every photo whose id matches, not just the first. For example, ids [3, 5, 3]
     * with photoId 3 remove index 2, keep index 1, then remove index 0, which leaves [5]. The
     * method requires photos and each photo's id to be non-null, since it calls size() and equals
     * on them.
     */
    public void deletePhotoById(int photoId) {
        for (int i = photos.size() - 1; i >= 0; i--) {
            if (photos.get(i).id.equals(photoId)) {
                photos.remove(i);
            }
        }
    }

    /**
     * Vehicle record: the icon comes from color plus root.type, the full name from root.brand and
     * root.model, and the review status from r_r.
     */
    public static class Vehicle extends MainModel {

        public Integer id;
        public Integer user;
        public Integer year;
        public String color;
        public Boolean d_saddle;
        public Boolean d_animal;
        public Boolean d_smoking;
        public Integer created;
        public String r_r;
        public String number;
        public Integer main_photo = 1;

        public VehicleRoot root;
        /**
         * Starts as an empty collection rather than null, so findMainPhoto can call size() even
         * when no photos were supplied.
         */
        public FastCollection<VehiclePhoto> photos = new FastCollection<>();

        @Override
        public int getId() {
            return id;
        }

        /**
         * root must be set, since its type is passed on for the car/minibus check.
         */
        public int getIcon() {
            return getIcon(color, root.type);
        }

        /**
         * Works in two steps. The color first picks a drawable, and any color not listed returns
         * the wheel pin at once. Next, the type check replaces a picked color icon with the wheel
         * pin unless the type is "car" or "minibus". Matching uses exact, case-sensitive equals
         * against uppercase six-digit hex strings, so a lowercase value falls through to the wheel
         * pin. For example, color "FFFFFF" with type "car" gives the ffffff car icon, and the same
         * color with type "bus" gives the wheel pin. Neither argument may be null.
         */
        public static int getIcon(String color, String type) {
            int icon;
            if (color.equals("FFFFFF")) {
                icon = R.drawable.ic_main_icon_vector_car_ffffff;
            } else if (color.equals("000000")) {
                icon = R.drawable.ic_main_icon_vector_car_000000;
            } else if (color.equals("DBDBDB")) {
                icon = R.drawable.ic_main_icon_vector_car_dbdbdb;
            } else if (color.equals("9B9999")) {
                icon = R.drawable.ic_main_icon_vector_car_9b9999;
            } else if (color.equals("344DFF")) {
                icon = R.drawable.ic_main_icon_vector_car_344dff;
            } else if (color.equals("916647")) {
                icon = R.drawable.ic_main_icon_vector_car_916647;
            } else if (color.equals("C5182D")) {
                icon = R.drawable.ic_main_icon_vector_car_c5182d;
            } else if (color.equals("9A65CC")) {
                icon = R.drawable.ic_main_icon_vector_car_9a65cc;
            } else if (color.equals("34A1FF")) {
                icon = R.drawable.ic_main_icon_vector_car_34a1ff;
            } else if (color.equals("35BA2B")) {
                icon = R.drawable.ic_main_icon_vector_car_35ba2b;
            } else if (color.equals("FEC0CB")) {
                icon = R.drawable.ic_main_icon_vector_car_fec0cb;
            } else if (color.equals("F1D9B1")) {
                icon = R.drawable.ic_main_icon_vector_car_f1d9b1;
            } else if (color.equals("FFCC00")) {
                icon = R.drawable.ic_main_icon_vector_car_ffcc00;
            } else if (color.equals("FF9966")) {
                icon = R.drawable.ic_main_icon_vector_car_ff9966;
            } else if (color.equals("FEE90F")) {
                icon = R.drawable.ic_main_icon_vector_car_fee90f;
            } else if (color.equals("FD4828")) {
                icon = R.drawable.ic_main_icon_vector_car_fd4828;
            } else {
                return R.drawable.main_pin_wheel;
            }
            // colored icons exist only for cars and minibuses
            if (!type.equals("car") && !type.equals("minibus")) {
                return R.drawable.main_pin_wheel;
            }
            return icon;
        }

        /**
         * Treats the first element of photos as the main photo. An empty collection gives null, so
         * callers must handle that.
         */
        public VehiclePhoto findMainPhoto() {
            return photos.size() > 0 ? photos.get(0) : null;
        }

        /**
         * Joins brand and model with one space, e.g. brand "A" and model "B" give "A B". root,
         * brand and model must all be non-null.
         */
        public String getFullName() {
            return root.brand.concat(" ").concat(root.model);
        }

        /**
         * Three cases come from r_r. null means accepted, shown in green. The empty string means
         * checking now, and "init" means checking later, both in gray. Any other value is treated
         * as the rejection reason: it is shown in red and passed as the format argument of the
         * rejected string. So r_r "blurry" yields red text built from vehicle_status_rejected with
         * "blurry" filled in. A valid Context is required to read the resources.
         */
        public VehicleState.RejectedReason getRejectedReason(Context context) {
            int color;
            String text;
            Resources res = context.getResources();

            if (r_r == null) {
                color = res.getColor(R.color.color_status_green);
                text = res.getString(R.string.vehicle_status_accepted);
            } else {
                switch (r_r) {
                    case "":
                        color = res.getColor(R.color.color_status_gray);
                        text = res.getString(R.string.vehicle_status_checking_now);
                        break;
                    case "init":
                        color = res.getColor(R.color.color_status_gray);
                        text = res.getString(R.string.vehicle_status_checking_later);
                        break;
                    default:
                        color = res.getColor(R.color.color_status_red);
                        text = res.getString(R.string.vehicle_status_rejected, r_r);
                }
            }


            // Bundles the resolved color int and text for the caller; nothing else on the vehicle
            // is changed.
            return new VehicleState.RejectedReason(color, text);
        }

        @Override
        public String toString() {
            return "Vehicle{" +
                    "id=" + id +
                    ", user=" + user +
                    ", year=" + year +
                    ", color='" + color + '\'' +
                    ", d_saddle=" + d_saddle +
                    ", d_animal=" + d_animal +
                    ", d_smoking=" + d_smoking +
                    ", created=" + created +
                    ", root=" + root +
                    ", photos=" + photos +
                    '}';
        }

        /**
         * Catalogue part of a vehicle: Vehicle.getIcon reads type, and getFullName reads brand and
         * model.
         */
        public static class VehicleRoot extends MainModel {

            public Integer id;
            public String type;
            public String brand;
            public String model;
            public Integer seats;
            public Integer created;

            @Override
            public int getId() {
                return id;
            }

            @Override
            public String toString() {
                return "VehicleRoot{" +
                        "id=" + id +
                        ", type='" + type + '\'' +
                        ", brand='" + brand + '\'' +
                        ", model='" + model + '\'' +
                        ", seats=" + seats +
                        ", created=" + created +
                        '}';
            }
        }

        /**
         * Unlike its sibling classes, it has no getId override, so getId comes from MainModel.
         */
        public static class VehiclePhoto extends MainModel {

            public Integer id;
            public Integer vehicle;
            public String file;
            public Integer created;

            @Override
            public String toString() {
                return "VehiclePhoto{" +
                        "id=" + id +
                        ", vehicle=" + vehicle +
                        ", file='" + file + '\'' +
                        ", created=" + created +
                        '}';
            }
        }
    }

    /**
     * A single interest entry listed in UserDto.interests.
     */
    public static class Interest extends MainModel {

        public Integer id;
        public String value;
        public Integer created;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "Interest{" +
                    "id=" + id +
                    ", value='" + value + '\'' +
                    ", created=" + created +
                    '}';
        }
    }

    /**
     * Social-network entry. The setters cover every field except example, and toString leaves
     * example out as well.
     */
    public static class Network extends MainModel {

        public Integer id;
        public String logo;
        public String name;
        public String schema;
        public String value;
        public String pattern;
        public String example;

        public void setId(Integer id) {
            this.id = id;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setPattern(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            return "Network{" +
                    "id=" + id +
                    ", logo='" + logo + '\'' +
                    ", name='" + name + '\'' +
                    ", schema='" + schema + '\'' +
                    ", value='" + value + '\'' +
                    ", pattern='" + pattern + '\'' +
                    '}';
        }
    }

    /**
     * User photo entry; deletePhotoById compares against its id, so id must be non-null.
     */
    public static class Photo extends MainModel {

        public Integer id;
        public Integer user;
        public String file;
        public Integer created;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "Photo{" +
                    "id=" + id +
                    ", user=" + user +
                    ", file='" + file + '\'' +
                    ", created=" + created +
                    '}';
        }
    }

    public static class FieldStatic extends MainModel {

        public Integer id;
        public String title;
        public String value;
        public Integer created;

        @Override
        public String toString() {
            return "FieldStatic{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", value='" + value + '\'' +
                    ", created=" + created +
                    '}';
        }
    }

    /**
     * Profile field whose value either holds text to show directly or, when selectors is non-null,
     * holds the key of one of the selectors.
     */
    public static class Field extends MainModel {

        public Integer id;
        public String key;
        public String title;
        public String value;
        public List<Selector> selectors = null;

        @Override
        public String toString() {
            return "Field{" +
                    "id=" + id +
                    ", key='" + key + '\'' +
                    ", title='" + title + '\'' +
                    ", value='" + value + '\'' +
                    ", selector=" + selectors +
                    '}';
        }

        /**
         * With selectors present, returns the title of the first selector whose key equals value.
         * If none matches, it returns null rather than the raw value. Without selectors, value is
         * returned as is. For example, selectors [(k1, "Yes"), (k2, "No")] with value "k2" return
         * "No". Each selector key must be non-null, since equals is called on it.
         */
        public String getFinalValue() {
            if (selectors != null) {
                for (Selector selector : selectors) {
                    if (selector.key.equals(value)) {
                        return selector.title;
                    }
                }
                return null;
            } else {
                return value;
            }
        }

        /**
         * Index of the first selector whose key equals value. It returns -1 both when selectors is
         * null and when no key matches, so callers cannot tell those two cases apart.
         */
        public int getCurrentSelectorPosition() {

            if (selectors != null) {
                for (int i = 0; i < selectors.size(); i++) {
                    if (selectors.get(i).key.equals(value)) {
                        return i;
                    }
                }
            }

            return -1;
        }

        /**
         * One choice of a Field: key is what Field.value stores, and title is what getFinalValue
         * returns for display.
         */
        public static class Selector extends MainModel {

            public Integer id;
            public Integer root;
            public String key;
            public String title;

            @Override
            public String toString() {
                return "Selector{" +
                        "id=" + id +
                        ", root=" + root +
                        ", key='" + key + '\'' +
                        ", title='" + title + '\'' +
                        '}';
            }
        }
    }

    /**
     * A rating entry in UserDto.votes; no method here reads its fields.
     */
    public static class Vote extends MainModel {

        public Integer id;
        public Integer trip;
        public Integer from;
        public Integer to;
        public Integer rate;
        public String text;
        public Integer created;
        public Integer updated;

        @Override
        public String toString() {
            return "Vote{" +
                    "id=" + id +
                    ", trip=" + trip +
                    ", from=" + from +
                    ", to=" + to +
                    ", rate=" + rate +
                    ", text='" + text + '\'' +
                    ", created=" + created +
                    ", updated=" + updated +
                    '}';
        }
    }

    /**
     * Driver licence data with its own review-reason field rr, resolved into a status by
     * getStatus.
     */
    public static class DriverData extends MainModel {

        public String license;
        public Integer experience;
        public String rr;

        /**
         * Follows the same scheme as Vehicle.getRejectedReason, with one extra gray case for "nu".
         * null means accepted in green. "", "nu" and "init" each give their own gray checking
         * text. Any other rr is shown in red with rr inserted into the rejected string, e.g. rr
         * "expired" gives red rejected text containing "expired".
         */
        public DriverData.Status getStatus(Context context) {

            int color;
            String text;
            Resources res = context.getResources();
            
            if (rr == null) {
                color = res.getColor(R.color.color_status_green);
                text = res.getString(R.string.driver_data_status_accepted);
            } else {
                switch (rr) {
                    case "":
                        color = res.getColor(R.color.color_status_gray);
                        text = res.getString(R.string.driver_data_status_checking);
                        break;
                    case "nu":
                        color = res.getColor(R.color.color_status_gray);
                        text = res.getString(R.string.driver_data_status_nu);
                        break;
                    case "init":
                        color = res.getColor(R.color.color_status_gray);
                        text = res.getString(R.string.driver_data_status_init);
                        break;
                    default:
                        color = res.getColor(R.color.color_status_red);
                        text = res.getString(R.string.driver_data_status_rejected, rr);
                }
            }

            return new Status(color, text);
        }

        /**
         * Immutable color and text pair returned by getStatus; its fields are final and set only
         * in the constructor.
         */
        public static class Status {
            private final int color;
            private final String text;

            public Status(int color, String text) {
                this.color = color;
                this.text = text;
            }

            public int getColor() {
                return color;
            }

            public String getText() {
                return text;
            }
        }
    }

    /**
     * Security contact entry; getId unboxes id, so id must be set.
     */
    public static class SecurityTrip extends MainModel {

        public Integer id;
        public Integer user;
        public String name;
        public String email;
        public Integer created;

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return "SecurityTrip{" +
                    "id=" + id +
                    ", user=" + user +
                    ", name='" + name + '\'' +
                    ", email='" + email + '\'' +
                    ", created=" + created +
                    '}';
        }
    }

    /**
     * inBlacklist is a primitive, so it reads false until something sets it, while reason may stay
     * null.
     */
    public static class Blacklist extends MainModel {

        public boolean inBlacklist;
        public String reason;

        @Override
        public String toString() {
            return "Blacklist{" +
                    "inBlacklist=" + inBlacklist +
                    ", reason='" + reason + '\'' +
                    '}';
        }
    }
}
