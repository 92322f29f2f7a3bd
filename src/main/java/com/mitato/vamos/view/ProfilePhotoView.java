/*
 * Shows user photo thumbnails and opens a full-screen viewer on tap. addItem inflates a thumbnail,
 * loads the photo file into it, stores the photo as its tag and inserts it. The shared click
 * listener rebuilds download URLs from every child's tag, in child order, and starts the viewer at
 * the tapped thumbnail.
 */
package com.mitato.vamos.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitato.vamos.Constant;
import com.mitato.vamos.R;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.UserDto;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProfilePhotoView extends LinearLayout {

    /**
     * The same media type is used to load thumbnails and to build viewer URLs.
     */
    private final String typeOfMedia = "userPhoto";

    public ProfilePhotoView(Context context) {
        super(context);
    }

    public ProfilePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getItemRootView() {
        LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        return inflater.inflate(R.layout.dashboard_profile_item_photo, this, false);
    }

    public void addItem(UserDto.Photo photo, Integer index) {
        View view = getItemRootView();
        ImageView imageView = view.findViewById(R.id.photo);
        MainTool.loadImage(typeOfMedia, photo.file, imageView, null);
        view.setOnClickListener(onClickListener);
        // The listener casts every child's tag to a photo, so each child needs one.
        view.setTag(photo);
        // A null index appends; with three children, it inserts at position 3.
        addView(view, index == null ? getChildCount() : index);
    }

    /**
     * For example, tapping the second of three thumbnails gives three URLs and a start position of
     * 1.
     */
    public final View.OnClickListener onClickListener = view -> {
        Integer index = 0;
        List<String> media = new ArrayList<>();
        for(int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.equals(view))
                index = i;
            media.add(Constant.getDownloadingURL(typeOfMedia, ((UserDto.Photo)child.getTag()).file,true));
        }
        ImageViewer.Builder builder = new ImageViewer.Builder(getContext(), media);
        builder.setStartPosition(index);
        builder.show();
    };
}
