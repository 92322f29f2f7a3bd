/*
 * Static helpers grouped into nested classes: shared layout params, item-binding view holders,
 * geometric distance, map marker icons, dates, file URIs, notifications, Gson JSON, keyboard
 * control, Glide image loading and background threads. The only state they share is the one Gson
 * instance and the Glide request options.
 */
package com.mitato.vamos.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mitato.vamos.Constant;
import com.mitato.vamos.MitatoAPI;
import com.mitato.vamos.R;
import com.mitato.vamos.activity.Txt;
import com.mitato.vamos.tool.Response;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainTool {

    public static final class View {

        /**
         * Shared instances, so a change made through one view is seen by every view that uses
         * them.
         */
        public static final FrameLayout.LayoutParams MP_WC = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );

        public static final FrameLayout.LayoutParams MP_MP = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
    }

    public static abstract class ViewHolder<T> {

        public T item;

        /**
         * Stores the item before calling the subclass's onDraw, so that onDraw can read it from
         * the field.
         */
        public final void onDraw(T item) {
            this.item = item;
            onDraw();
        }

        protected abstract void onDraw();
    }

    public static abstract class RecycleViewHolder<T> extends RecyclerView.ViewHolder {

        public T item;

        public RecycleViewHolder(android.view.View itemView) {
            super(itemView);
        }

        public final void onDraw(T item) {
            this.item = item;
            onDraw();
        }

        protected abstract void onDraw();
    }

    public static final class Geometric {

        /**
         * Computes haversine great-circle distance on a sphere of radius 6371 km, converts it to
         * meters, then adds the elevation difference by Pythagoras. Note the argument order lat1,
         * lat2, lon1, lon2. For example, two points one degree of latitude apart, with the same
         * longitude and elevation, give c ≈ 0.017453 and a distance of about 111,195 m.
         */
        public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
            double EARTH_RADIUS = 6371.0;
            double latDistance = Math.toRadians(lat2 - lat1);
            double lonDistance = Math.toRadians(lon2 - lon1);
            double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double distance = EARTH_RADIUS * c * (double) 1000;

            double heightDifference = el1 - el2;
            return Math.sqrt(Math.pow(distance, 2) + Math.pow(heightDifference, 2));
        }

    }

    public static final class Graphic {

        /**
         * Renders the drawable at its intrinsic size into an ARGB bitmap for a map marker. A
         * drawable with no intrinsic size reports -1, and createBitmap throws on it.
         */
        public static BitmapDescriptor getBitmapDescriptor(Context context, @DrawableRes int resId) {
            Drawable d = ResourcesCompat.getDrawable(context.getResources(), resId, null);
            Bitmap bitmap = Bitmap.createBitmap(
                    d.getIntrinsicWidth(),
                    d.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        }

    }

    public static final class Throwable {

        public static String getString(java.lang.Throwable e) {
            // Falls back to toString, which gives at least the class name, when there is no
            // message.
            return (e.getMessage() == null ? e.toString() : e.getMessage());
        }

    }

    public static final class Datetime {

        /**
         * The timestamp is in seconds. Multiplying by 1000L widens it to long before the product
         * could overflow int, so 86400 becomes one day after the epoch. A null format selects the
         * day/month/two-digit-year and hour:minute pattern in the default locale.
         */
        public static String getDateStringFromTimestamp(int timestamp, SimpleDateFormat dateFormat) {
            if (dateFormat == null)
                dateFormat = new SimpleDateFormat("dd/MM/yy → HH:mm", Locale.getDefault());
            return dateFormat.format(new Date(timestamp * 1000L));
        }

        /**
         * Two calendars match when year and day of year are equal; the time of day is ignored.
         * Each calendar's fields are read in that calendar's own time zone.
         */
        public static boolean isToday(Calendar x, Calendar y) {
            return (
                (x.get(Calendar.YEAR) == y.get(Calendar.YEAR)) &&
                (x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR))
            );
        }

        public static Date getDateFromDatePicker(DatePicker datePicker){
            int day = datePicker.getDayOfMonth();
            int month = datePicker.getMonth();
            int year = datePicker.getYear();

            // Starts from the current instant and sets only the date, so the result keeps the
            // current time of day. Months are zero-based in both DatePicker and Calendar.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);

            return calendar.getTime();
        }

    }

    public static final class File {

        /**
         * Builds a path in the app's external files directory for the given type, without creating
         * the file. The authority must match a FileProvider declared with the package name plus
         * ".provider".
         */
        public static Uri createExternalUri(Context context, String type, String fileName) {

            java.io.File reportFile = new java.io.File(
                context
                    .getApplicationContext()
                    .getExternalFilesDir(type),
                fileName
            );

            return FileProvider.getUriForFile(
                context,
                context.getApplicationContext().getPackageName() + ".provider",
                reportFile
            );
        }

        /**
         * Reads the DATA column of the first row. A null cursor causes a NullPointerException, and
         * an empty cursor makes getString throw. The cursor is closed on every path through the
         * finally block.
         */
        public static String getRealPathFromUri(Context context, Uri contentUri) {
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
                int column_index = 0;
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        public static Uri getImageUri(Context inContext, Bitmap inImage) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // insertImage returns null when the media store rejects the image, and that is passed
            // on as a null Uri.
            String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
            return ((path == null) ? null : Uri.parse(path));
        }

        /**
         * Prefers the data Uri. Otherwise a Bitmap in the "data" extra, such as a camera
         * thumbnail, is saved to the media store. If neither is present, it returns null.
         */
        public static Uri getUriImageFromIntent(Context context, Intent intent) {
            Uri uriImage = null;
            if (intent.getData() != null)
                uriImage = intent.getData();
            else if (intent.getExtras() != null) {
                final Object data = intent.getExtras().get("data");
                if (data instanceof Bitmap)
                    uriImage = MainTool.File.getImageUri(context, (Bitmap) data);
            }
            return uriImage;
        }

    }

    public static class Notification {

        public interface BeforeShower {
            NotificationCompat.Builder onBefore();
        }

        public static void createFastNotification(Context context, BeforeShower before) {
            final android.app.Notification notification = before
                    .onBefore()
                    .build();
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id means each call replaces the notification shown by the previous call,
            // rather than adding another.
            notificationManager.notify(2, notification);
        }

    }

    public static final class Json {

        /**
         * One Gson instance, shared by every helper here and by MainWebSocket.
         */
        public static final Gson GSON = new Gson();

        public static String toString(Object object) {
            return GSON.toJson(object);
        }

        public static <T> T toObject(String json, Class<T> clazz) {
            return GSON.fromJson(json, clazz);
        }

        /**
         * Returns null on any parse or type error instead of throwing.
         */
        public static <T> T toObjectSafety(String json, Class<T> clazz) {
            try {
                return GSON.fromJson(json, clazz);
            } catch (Exception ex) {
                return null;
            }
        }

        public static <T> T toObject(JsonElement json, Class<T> clazz) {
            return GSON.fromJson(json, clazz);
        }

        public static <T> T toObjectSafety(JsonElement json, Class<T> clazz) {
            try {
                return GSON.fromJson(json, clazz);
            } catch (Exception ex) {
                return null;
            }
        }

    }

    /**
     * Returns null when target is not an instance of newType. A null target casts to null.
     */
    public static <T> T convertTo(Object target, Class<T> newType) {
        try {
            return newType.cast(target);
        } catch (java.lang.Throwable ex) {
            return null;
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Runs on the UI thread and takes the window token from the activity's content view.
        activity.runOnUiThread(() -> {
            final android.view.View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public static void showKeyboard(Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void closeKeyboard(Context context) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A toggle would open a hidden keyboard; hiding needs the window of an activity.
        if (inputMethodManager != null && context instanceof Activity)
            inputMethodManager.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    public interface Safety {
        void run() throws Exception;
    }

    /**
     * Logs any Throwable at debug level and swallows it, including Errors.
     */
    public static void safety(Safety worker) {
        try {
            worker.run();
        } catch (java.lang.Throwable e) {
            Log.d("SAFETY", Txt.des(e));
        }
    }

    /**
     * Applied as the default options to every load made through loadImage, including its
     * placeholder.
     */
    private static final RequestOptions requestOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
            .dontTransform()
            .priority(Priority.HIGH)
            .placeholder(R.drawable.test_placeholder)
            .encodeFormat(Bitmap.CompressFormat.PNG)
            .format(DecodeFormat.DEFAULT);

    /**
     * A null nameFile skips the network and shows the placeholder directly. Otherwise the URL
     * comes from Constant.getDownloadingURL.
     */
    public static void loadImage(String typeImages, boolean isRaw, String nameFile, ImageView target, final RequestListener<Drawable> listener) {
        String url = null;
        if (nameFile != null) {
            url = Constant.getDownloadingURL(
                    typeImages,
                    isRaw,
                    nameFile,
                    true
            );
        }
        // Clearing first cancels any earlier request still bound to a recycled view, so a late
        // image can't overwrite the new one.
        Glide.with(target).clear(target);
        if (url != null) {
            RequestBuilder<Drawable> requestBuilder = Glide.with(target)
                    .applyDefaultRequestOptions(requestOptions)
                    .load(url);
            if (listener != null) requestBuilder.listener(listener);
            requestBuilder.into(target);
        }
        else target.setImageResource(R.drawable.test_placeholder);
    }
    /**
     * Both shorter overloads pass isRaw as true.
     */
    public static void loadImage(String typeImages, String nameFile, ImageView target, final RequestListener<Drawable> listener) {
        loadImage(typeImages, true, nameFile, target, listener);
    }
    public static void loadImage(String typeImages, String nameFile, ImageView target) {
        loadImage(typeImages, true, nameFile, target, null);
    }

    public static void run(Runnable runnable) {
        // Starts a new unpooled thread on every call.
        new Thread(runnable).start();
    }

    /** Network section */

    public static Response getResponse(MitatoAPI.Response response) {
        return new Response(response);
    }

}
