/*
 * Shows another user's profile, found by the id in the intent. The placeholder stands until
 * API.User.get answers. On success the content is revealed and filled with the name, avatar,
 * rating, rows for fields, networks and interests, and the photo grid. Then a second request
 * fetches the reviews, because it needs the role from the loaded user. The write button hands the
 * id to the Chat page of Main and closes this screen.
 */
package com.mitato.vamos.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.mitato.vamos.R;
import com.mitato.vamos.dialog.BlacklistDialog;
import com.mitato.vamos.fragment.main.Chat;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Placeholder;
import com.mitato.vamos.view.ProfileCardView;
import com.mitato.vamos.view.ProfilePhotoView;

import java.util.Locale;
import java.util.Objects;

/**
 * Another user's public profile with their photos and reviews. From here the user can be written
 * to in the chat, or blocked and unblocked.
 */
public class Profile extends MainActivity {

    /**
     * The id travels as the "userId" extra, which onCreate reads back with 0 as its default.
     */
    public static void show(Context context, int userId) {
        context.startActivity(new Intent(context, Profile.class).putExtra("userId", userId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // With no extra the id is 0, and the profile request is made for id 0.
        final int userId = getIntent().getIntExtra("userId", 0);
        // On failure this placeholder shows the error, and the content stays hidden.
        final Placeholder placeholder = new Placeholder(findViewById(R.id.placeholder));

        // The chat page lives in Main, which is always below this screen; closing returns to it.
        findViewById(R.id.write).setOnClickListener(view -> {
            // startChatWithUser switches Main to the chat tab, then opens the conversation or
            // keeps it pending until the chat view exists.
            Main.instance.getFragment(Chat.class).startChatWithUser(userId);
            finish();
        });
        findViewById(R.id.blacklist).setOnClickListener(view ->
                BlacklistDialog.getInstance(getSupportFragmentManager(), "blacklist", userId).show());

        // The whole screen is filled inside this callback; nothing but the two buttons works
        // before the user arrives.
        API.User.get(userId, true, userDto -> {
            placeholder.visible(false);
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            setTitle(userDto.name);
            MainTool.loadImage("userAvatar", userDto.avatar, findViewById(R.id.avatar));
            ((TextView) findViewById(R.id.rating)).setText(getString(R.string.profile_rating, userDto.rating));

            final ProfileCardView fieldsView = findViewById(R.id.fields);
            for (UserDto.FieldStatic field : userDto.fields_static) fieldsView.addRow(field.title, field.value);
            for (UserDto.Field field : userDto.fields) fieldsView.addRow(field.title, field.getFinalValue());
            for (UserDto.Network network : userDto.networks) fieldsView.addRow(network.name, network.value);
            // Interests get a row holder but no click listener, so here they can't be deleted.
            for (UserDto.Interest interest : userDto.interests) fieldsView.getItemHolder(interest.value);

            final ProfilePhotoView photosView = findViewById(R.id.photos);
            for (UserDto.Photo photo : userDto.photos) photosView.addItem(photo, null);
            // Photos offers deleting only to the owner, so here it only shows the grid.
            findViewById(R.id.photoAll).setOnClickListener(view ->
                    startActivity(new Intent(this, Photos.class).putExtra("userDto", userDto)));

            // Runs only after the user has loaded, since userDto.role is sent with the id. A
            // review with rate 4 is shown as "4/5".
            API.User.Vote.get(userId, userDto.role, votes -> {
                final ProfileCardView votesView = findViewById(R.id.votes);
                for (UserDto.Vote vote : votes)
                    votesView.addRow(String.format(Locale.getDefault(), "%d/5", vote.rate), vote.text);
            }, error -> Txt.failed(this, error));
        }, error -> placeholder.text(error).visible(true));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the screen; the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }
}
