/*
 * Runs a phone-number login screen: a spinner of countries loaded from the server, a phone field,
 * and a button that starts a two-step code login. The spinner's adapter starts with one
 * placeholder entry, loads the country list once, and writes each selection into the spinner's
 * tag, which the button handler later reads. The button sends the number without a code, then
 * opens a verification dialog whose code goes out in a second request. Once a session is stored,
 * the splash screen opens. While the user waits, a timer counts down on the button, and the timer
 * is cancelled when the activity is destroyed.
 */
package com.mitato.vamos.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitato.vamos.Global;
import com.mitato.vamos.R;
import com.mitato.vamos.dialog.best.VerificationDialog;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.CountryDto;
import com.mitato.vamos.tool.API;
import com.mitato.vamos.tool.Tool;
import com.vanniktech.emoji.EmojiTextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class Authentication extends MainActivity {

    /**
     * A single timer serves the whole activity. Each successful first request schedules another
     * countdown task on it, and onDestroy stops them all.
     */
    private final Timer timer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.authentication);

        EditText loginView = findViewById(R.id.login);
        Spinner loginFlagView = findViewById(R.id.loginFlag);
        Button authenticationView = findViewById(R.id.authentication);

        loginFlagView.setAdapter(new ArrayAdapter<CountryDto>(Authentication.this, R.layout.authentication_item) {

            // Placeholder entry shown before the country list is loaded
            private final FastCollection<CountryDto> countries = new FastCollection<CountryDto>() {{
                add(new CountryDto() {{
                    flag = "☎";
                    dial = 0;
                }});
            }};

            {
                // This instance block runs once, when the adapter is built. That sets up the
                // listener and the country request before the spinner draws anything.
                loginFlagView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The selected entry is kept in the tag so the click handler gets the
                        // object itself rather than a position.
                        loginFlagView.setTag(getItem(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                API.Info.getAllCountries(new API.Success<CountryDto[]>() {
                    @Override
                    public void onHandle(CountryDto[] data) {
                        // Fetched countries are appended after the placeholder. The list is then
                        // sorted by dial code in ascending order, so the placeholder, with dial 0,
                        // sorts ahead of any country with a positive code.
                        countries.addAll(Arrays.asList(data));
                        countries.filtered((country) -> country.flag != null && country.dial != null);
                        Collections.sort(countries, (item, item1) -> Integer.compare(Objects.requireNonNull(item.dial), Objects.requireNonNull(item1.dial)));
                        // Without this call the spinner would keep showing only the placeholder,
                        // because it would not read getCount and getItem again.
                        notifyDataSetChanged();
                    }
                }, (e) -> Txt.failed(getApplicationContext(), e));
            }

            @Override
            public int getCount() {
                return countries.size();
            }

            @Override
            public CountryDto getItem(int position) {
                return countries.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids come from the entry's hashCode, not from its position.
                return getItem(position).hashCode();
            }


            // Each inflated row gets one holder, and the holder is stored in that row's tag so a
            // recycled row can reuse it instead of looking up its views again.
            class Holder extends MainTool.ViewHolder<CountryDto> {

                final View rootView = View.inflate(Authentication.this, R.layout.authentication_item, null);
                final EmojiTextView flagView = rootView.findViewById(R.id.flag);
                final TextView dialView = rootView.findViewById(R.id.dial);
                final TextView countryView = rootView.findViewById(R.id.country);

                @Override
                protected void onDraw() {
                    flagView.setText(item.flag);
                    dialView.setText(String.format(Locale.getDefault(), "+%d", item.dial));
                    // The country name is built from the country code and shown in the device
                    // language. Because the placeholder has no id, its name is cleared.
                    countryView.setText(item.id != null ? new Locale("", item.code).getDisplayName() : null);
                }

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Holder holder;
                if (convertView == null) {
                    holder = new Holder();
                } else {
                    holder = (Holder) convertView.getTag();
                }
                // The closed spinner shows only the flag and the dial code, in white. For the
                // placeholder that reads "+0".
                holder.dialView.setTextColor(Global.getQuickColor(R.color.colorWhite));
                holder.countryView.setVisibility(View.GONE);
                holder.onDraw(getItem(position));
                holder.rootView.setTag(holder);
                return holder.rootView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Holder holder;
                if (convertView == null) {
                    holder = new Holder();
                } else {
                    holder = (Holder) convertView.getTag();
                }
                // Rows in the open list also show the country name.
                holder.countryView.setVisibility(View.VISIBLE);
                holder.onDraw(getItem(position));
                holder.rootView.setTag(holder);
                return holder.rootView;
            }

        });

        authenticationView.setOnClickListener(
                (view) -> {
                    try {
                        // The button is disabled first so repeated taps don't send extra requests.
                        // Every failure path turns it back on.
                        view.setEnabled(false);
                        // The tag holds the country chosen in the spinner; it is set by the
                        // selection listener, not read from the spinner's position. The
                        // placeholder has no id, so it counts as no country.
                        CountryDto country = (CountryDto) loginFlagView.getTag();
                        if (country == null || country.id == null) {
                            throw new Exception("Select country!");
                        }
                        // All non-digits are stripped, and at least six digits must remain. For
                        // example, "(555) 123-45" becomes "55512345", eight digits, and passes,
                        // while "12-34" becomes "1234" and is rejected.
                        String phoneNumber = loginView.getText().toString().replaceAll("\\D+", "");
                        if (phoneNumber.isEmpty() || phoneNumber.length() <= 5) {
                            throw new Exception("Incorrect telephone!");
                        }

                        // The dial code is placed directly before the digits with no plus sign.
                        // Dial 44 with "7911123456" gives "447911123456".
                        String phone = String.format(Locale.getDefault(), "%d%s", country.dial, phoneNumber);
                        // The first request carries a null code. The second request, made from the
                        // dialog, sends the same phone together with the code the user entered.
                        API.Auth.request(phone, null, (authResult) -> {
                            VerificationDialog.getInstance(getSupportFragmentManager(), (_dialog, code) ->
                                    API.Auth.request(phone, code, (verifiedAuthResult) -> {
                                        // If the session cannot be stored, the success callback
                                        // throws instead of moving on to the splash screen.
                                        if (Session.setSession(getApplicationContext(), verifiedAuthResult)) {
                                            startActivity(new Intent(getApplicationContext(), Splash.class));
                                            finish();
                                        } else {
                                            throw new RuntimeException("Can't set session!");
                                        }
                                    }, (err) -> Txt.failed(getBaseContext(), err))
                            ).show();
                            // Countdown before the code can be requested again
                            timer.schedule(new TimerTask() {
                                // The task runs at once and then every second. The first run shows
                                // "00:29", later runs count down to "00:00", and the next run
                                // enables the button, about thirty seconds after the start.
                                private int count = 30;

                                @Override
                                public void run() {
                                    // A TimerTask runs on the timer's own thread, so the view
                                    // updates are posted to the UI thread.
                                    runOnUiThread(() -> Tool.runSafety(() -> {
                                        if (count-- <= 0) {
                                            authenticationView.setEnabled(true);
                                            authenticationView.setText(getString(R.string.authentication));
                                            cancel();
                                        } else {
                                            authenticationView.setEnabled(false);
                                            authenticationView.setText(String.format(Locale.getDefault(), "00:%02d", count));
                                        }
                                    }));
                                }
                            }, 0, 1000);
                        }, (err) -> {
                            // When the request itself fails, no countdown starts, so the button is
                            // turned back on here.
                            Txt.failed(getBaseContext(), err);
                            view.setEnabled(true);
                        });
                    } catch (Throwable e) {
                        Txt.failed(getBaseContext(), e);
                        view.setEnabled(true);
                    }
                });

        findViewById(R.id.privacy_policy).setOnClickListener((view) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The page path ends with the device's language code, for example "en".
            intent.setData(Uri.parse("http://app.example/privacy_policy/" + Locale.getDefault().getLanguage()));
            startActivity(intent);
        });
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            // Cancelling stops any countdown still running, so no task touches views after the
            // activity is gone. Purge then drops the cancelled tasks from the queue.
            timer.cancel();
            timer.purge();
        }

        super.onDestroy();
    }

}
