/*
 * Holds vehicle reference data: an ordered list of color codes, a map from vehicle type keys to
 * display string resources, and a small color-and-text holder for a rejection reason.
 */
package com.mitato.vamos.state;

import com.mitato.vamos.R;

import java.util.ArrayList;
import java.util.HashMap;

public class VehicleState {
    public static class Color {
        public static final ArrayList<String> items;

        static {
            // Codes are uppercase hex without a leading '#', and a code's position in the list is
            // its index, so reordering or inserting entries changes the result of indexOf for
            // existing colors.
            items = new ArrayList<String>() {
                {
                    add("000000");
                    add("DBDBDB");
                    add("FFFFFF");
                    add("9B9999");
                    add("344DFF");
                    add("FD4828");
                    add("35BA2B");
                    add("916647");
                    add("F1D9B1");
                    add("34A1FF");
                    add("FFCC00");
                    add("C5182D");
                    add("9A65CC");
                    add("FEE90F");
                    add("FF9966");
                    add("FEC0CB");
                }
            };
        }

        /**
         * Matches with equals, so case matters: "FFFFFF" gives 2 but "ffffff" gives null; absence
         * is reported as null instead of the -1 from List.indexOf.
         */
        public static Integer indexOf(String color) {
            int result = items.indexOf(color);
            return result < 0 ? null : result;
        }
    }

    public static class Type {
        public static final HashMap<String, Integer> items;

        static {
            // Keys are lowercase type names; get on any other key returns null rather than a
            // fallback resource.
            items = new HashMap<String, Integer>() {
                {
                    put("motorcycle", R.string.main_type_vehicle_motorcycle);
                    put("minibus", R.string.main_type_vehicle_minibus);
                    put("car", R.string.main_type_vehicle_car);
                }
            };
        }
    }

    /**
     * Immutable pair of a color value and a text, both set only in the constructor.
     */
    public static class RejectedReason {
        private final int color;
        private final String text;

        public RejectedReason(int color, String text) {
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
