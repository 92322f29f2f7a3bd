/*
 * Lets the user send a report or a suggestion: the type comes from a spinner and the text from an
 * edit field. The send menu item posts both as JSON to info/requestSupport through MitatoAPI.
 * showByType opens the screen prefilled, and initViews applies the type and text from the intent
 * extras. After a final server response the message is toasted and the screen closes a second
 * later.
 */
package com.mitato.vamos.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.mitato.vamos.MitatoAPI;
import com.mitato.vamos.R;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.tool.Handler;
import com.mitato.vamos.tool.Response;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

public class Support extends MainActivity {
    public static String TYPE_REPORT = "report";
    public static String TYPE_SUGGEST = "suggest";

    /**
     * Callers pass TYPE_REPORT or TYPE_SUGGEST; any other type leaves the spinner at its default
     * when initViews looks it up.
     */
    public static void showByType(Context context, String type, String text) {
        Intent intent = new Intent(context, Support.class);
        intent.putExtra("type", type);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    /**
     * The spinner position indexes this list, so its order must match the spinner's entries:
     * position 0 sends report and 1 sends suggest.
     */
    public static final ArrayList<String> typesOfRequest = new ArrayList<String>() {{
        add(TYPE_REPORT); add(TYPE_SUGGEST);
    }};
    private Spinner typeView;
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);

        ActionBar supportActionBar = Objects.requireNonNull(getSupportActionBar());
        supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Checked separately from home, so the send item triggers sending while the up arrow only
        // finishes.
        if (item.getItemId() == R.id.send) sendRequest();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.support, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void sendRequest() {
        try {
            Toast.makeText(this, "Sending...", Toast.LENGTH_LONG).show();
            MitatoAPI.Request request = new MitatoAPI.Request("POST", "info/requestSupport");
            JSONObject json = new JSONObject();
            request.setBody(json, true);

            // With no selection the position is -1 and get throws, which the catch below turns
            // into a toast. The text is sent untrimmed.
            json.put("type", typesOfRequest.get(typeView.getSelectedItemPosition()));
            json.put("message", textView.getText().toString());

            MitatoAPI.onRequest(this, request, new Handler() {
                @Override
                public void onFinal(Response response) {
                    super.onFinal(response);
                    Toast.makeText(Support.this, response.getMessage(), Toast.LENGTH_LONG).show();
                    // Closing waits 1000 ms so the server's message toast is visible before the
                    // activity goes.
                    new android.os.Handler().postDelayed(Support.this::finish, 1000);
                }

                @Override
                protected void onFailed(Exception e) {
                    Toast.makeText(Support.this, MainTool.Throwable.getString(e), Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), e.toString());
                    super.onFailed(e);
                }
            }).start();

        } catch (Exception e) {
            Toast.makeText(this, MainTool.Throwable.getString(e), Toast.LENGTH_LONG).show();
            Log.e(getClass().getName(), e.toString());
        }
    }

    private void initViews() {
        typeView = findViewById(R.id.type);
        textView = findViewById(R.id.text);

        final Bundle extras = getIntent().getExtras();
        if (extras == null) return;

        // An unknown type gives indexOf -1, so the spinner keeps its current selection. A missing
        // text leaves the field empty.
        String type = extras.getString("type", TYPE_REPORT);
        int indexOf = typesOfRequest.indexOf(type);
        if (indexOf >= 0) typeView.setSelection(indexOf);

        textView.setText(extras.getString("text", null));
    }
}
