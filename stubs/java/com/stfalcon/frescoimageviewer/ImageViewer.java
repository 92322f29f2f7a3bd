/*
 * Stand-in for com.stfalcon.frescoimageviewer.ImageViewer (frescoimageviewer, not served by the
 * registry; it would also need Fresco). Shows the images full screen, loaded with Glide.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * A full-screen dialog that pages through the images, opened at the start position. Each item's
 * toString() is the image's URL.
 */
public class ImageViewer {
    private final Dialog dialog;

    private ImageViewer(final Builder<?> builder) {
        final Context context = builder.context;
        final List<?> images = builder.images;
        final ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
                // A plain ImageView gives no pinch zoom and no swipe to dismiss, unlike the
                // library's viewer, which lets images be zoomed and closes when swiped away.
                final ImageView imageView = new ImageView(context);
                Glide.with(context).load(String.valueOf(images.get(position))).into(imageView);
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull final ViewGroup container, final int position, @NonNull final Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setCurrentItem(builder.startPosition, false);
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(viewPager);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private int startPosition;

        public Builder(final Context context, final List<T> images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(final int position) {
            startPosition = position;
            return this;
        }

        public ImageViewer show() {
            final ImageViewer imageViewer = new ImageViewer(this);
            imageViewer.dialog.show();
            return imageViewer;
        }
    }
}
