/*
 * Shows a user's photos in a grid, highest id first, and opens a swipeable full-screen viewer at
 * the tapped photo. When the shown user is the session user, the options menu offers a delete
 * mode: choosing it hides the select item, which makes each grid cell show a checkbox bound to the
 * deleting set. Committing sends one delete request per checked photo. Each success removes the
 * photo from the set and the list and passes its id to every registered DeleteListener. The cells'
 * onDraw reads the menu items that onCreateOptionsMenu assigns.
 */
package com.mitato.vamos.activity;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.mitato.vamos.Constant;
import com.mitato.vamos.R;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.tool.API;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class Photos extends MainActivity
{
    /**
     * Static, so listeners registered here hear deletions from any Photos screen; each receives
     * the id of a photo once its delete request succeeds.
     */
    public final static Set<DeleteListener> deleteListeners = new HashSet<>();

    private BaseAdapter baseAdapter;

    private MenuItem deleteMenuItem, cancelMenuItem, commitMenuItem;

    private UserDto userDto;

    /**
     * Photos checked for deletion; the checkbox listener and the commit step keep it in sync.
     */
    private final Set<UserDto.Photo> deleting = new HashSet<>();

    /**
     * Set in onCreateOptionsMenu; true only when the shown user's id equals the session id.
     */
    private boolean photoIsMutable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);

        Resources r = getResources();
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());

        actionBar.setBackgroundDrawable(new ColorDrawable(r.getColor(R.color.colorPrimaryDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        userDto = Objects.requireNonNull((UserDto) getIntent().getSerializableExtra("userDto"));

        // Sorts by id, highest first: ids 3, 7, 5 become 7, 5, 3. The grid and the viewer both
        // index this same list.
        Collections.sort(userDto.photos, (first, second) -> Integer.compare(second.getId(), first.getId()));

        final GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(baseAdapter = new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return userDto.photos.size();
            }

            @Override
            public UserDto.Photo getItem(int position)
            {
                return userDto.photos.get(position);
            }

            @Override
            public long getItemId(int position)
            {
                return getItem(position).hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A recycled cell carries its Holder in its root view's tag, set below, so only
                // new cells inflate a layout.
                Holder holder = convertView == null ? new Holder() : (Holder) convertView.getTag();

                holder.onDraw(getItem(position));

                holder.rootView.setTag(holder);

                return holder.rootView;
            }

            class Holder extends MainTool.ViewHolder<UserDto.Photo>
            {
                final View rootView = View.inflate(Photos.this, R.layout.photos_item, null);
                final ImageView photoView = rootView.findViewById(R.id.photo);
                final AppCompatCheckBox checkBoxDelete = rootView.findViewById(R.id.checkboxDelete);

                Holder()
                {
                    checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        // Ignores check changes that already match the deleting set (e.g. from setChecked in onDraw)
                        private boolean isUserClick(boolean isChecked)
                        {
                            return !(!isChecked && !deleting.contains(item)) && !(isChecked && deleting.contains(item));
                        }

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            if(!isUserClick(isChecked))
                                return;

                            // Only real changes reach here, so a redraw's setChecked cannot add or
                            // remove items.
                            if(isChecked) deleting.add(item);
                            else deleting.remove(item);
                        }
                    });
                }

                @Override
                protected void onDraw()
                {
                    MainTool.loadImage("userPhoto", item.file, photoView, null);

                    // Checkboxes show only in delete mode, that is, when the photos are mutable
                    // and the select item is hidden.
                    boolean isVisible = photoIsMutable && !deleteMenuItem.isVisible();

                    checkBoxDelete.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    // Re-applies the set's state because a recycled cell may have shown another
                    // photo.
                    checkBoxDelete.setChecked(deleting.contains(item));
                }
            }
        });

        gridView.setOnItemClickListener((parent, view, position, id) ->
        {
            // URLs for every photo are built so the viewer can swipe through them, starting at the
            // tapped grid position.
            final List<String> urls = new ArrayList<>();

            for(UserDto.Photo photo : userDto.photos)
            {
                urls.add(Constant.getDownloadingURL("userPhoto", photo.file, true));
            }

            final ImageViewer.Builder builder = new ImageViewer.Builder<>(this, urls);
            builder.setStartPosition(position);
            builder.show();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.selectForDelete)
        {
            // The redraw sees the select item hidden and so shows the checkboxes.
            baseAdapter.notifyDataSetChanged();

            deleteMenuItem.setVisible(false);
            cancelMenuItem.setVisible(true);
            commitMenuItem.setVisible(true);
        }
        else
        if(item.getItemId() == R.id.cancelForDelete)
        {
            deleteMenuItem.setVisible(true);
            cancelMenuItem.setVisible(false);
            commitMenuItem.setVisible(false);

            // Cancelling drops the choice, so the next selection starts with nothing checked.
            deleting.clear();
            baseAdapter.notifyDataSetChanged();
        }
        else
        if(item.getItemId() == R.id.commitForDelete)
        {
            // With nothing checked, commit does nothing and the menu stays as it is.
            if(!deleting.isEmpty())
            {
                // Iterates over a copy because each success callback removes its photo from
                // deleting.
                for(UserDto.Photo photo : new HashSet<>(deleting))
                {
                    API.User.Photo.delete(photo.getId(), data ->
                    {
                        deleting.remove(photo);
                        userDto.photos.remove(photo);

                        baseAdapter.notifyDataSetChanged();
                        invalidateDeleteLogic();

                        for(DeleteListener listener : deleteListeners) listener.onDelete(photo.id);
                    }, error ->
                    {
                        // A failed photo stays in deleting, so it remains checked for another
                        // commit.
                        baseAdapter.notifyDataSetChanged();
                        invalidateDeleteLogic();

                        Txt.failed(getApplicationContext(), error);
                    });
                }

                // Cancel and commit are hidden while requests are pending, and each response shows
                // them again via invalidateDeleteLogic. The select item stays hidden, so the
                // checkboxes remain visible.
                baseAdapter.notifyDataSetChanged();
                cancelMenuItem.setVisible(false);
                commitMenuItem.setVisible(false);
            }
        }
        else
        if(item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photos, menu);

        deleteMenuItem = menu.findItem(R.id.selectForDelete);
        cancelMenuItem = menu.findItem(R.id.cancelForDelete);
        commitMenuItem = menu.findItem(R.id.commitForDelete);

        // Delete mode is offered only for the session user's own photos.
        deleteMenuItem.setVisible(photoIsMutable = userDto.id.equals(Session.id));

        return super.onCreateOptionsMenu(menu);
    }

    private void invalidateDeleteLogic()
    {
        cancelMenuItem.setVisible(true);
        commitMenuItem.setVisible(true);
    }

    /**
     * Callback for photo deletions, given the deleted photo's id.
     */
    public interface DeleteListener
    {
        void onDelete(int photoId);
    }
}
