/*
 * Builds a two-page settings screen in which a ViewPager shows a privacy page and a security page,
 * each a fragment subclass of Item. The privacy page fills the email and telephone fields from
 * API.User.get. It verifies a saved contact through API.Auth.request, a VerificationDialog code
 * and API.Auth.exchange, and toggles each contact's visibility with an icon change made before the
 * server answers. The security page lists security contacts from API.User.Security in a ListView
 * kept sorted by id, deletes them per row, and adds new ones through a footer that opens a
 * validated dialog. API errors are shown as toasts.
 */
package com.mitato.vamos.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mitato.vamos.R;
import com.mitato.vamos.dialog.best.VerificationDialog;
import com.mitato.vamos.main.FastCollection;
import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.MainDialogFr;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.output.NewSecurityContact;
import com.mitato.vamos.tool.API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.validator.routines.EmailValidator;

public class Settings extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // requireNonNull fails at once here if the theme provides no action bar, instead of at the
        // first setter call.
        ActionBar supportActionBar = Objects.requireNonNull(getSupportActionBar());
        supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        final ViewPager viewPager = findViewById(R.id.viewPager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed, while
        // off-screen pages stay merely started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Page order is list order, so position 0 is privacy and position 1 is security.
            // getPageTitle, getItem and getCount all read this one list, so adding a Holder here
            // adds a page.
            private final ArrayList<Item.Holder> holders = new ArrayList<Item.Holder>() {{
                add(new Item.Holder(getString(R.string.settings_title_privacy), new Item.Privacy()));
                add(new Item.Holder(getString(R.string.settings_title_security), new Item.Security()));
            }};

            @Override
            public CharSequence getPageTitle(int position) {
                return holders.get(position).title;
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return holders.get(position).item;
            }

            @Override
            public int getCount() {
                return holders.size();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Finishing on the up arrow still passes the item on to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Common base type so a Holder can carry either page fragment.
     */
    public static class Item extends Fragment {

        /**
         * Pairs a tab title with the fragment instance the pager returns for that position.
         */
        private static class Holder {
            private final String title;
            private final Item item;

            public Holder(String title, Item item) {
                this.title = title;
                this.item = item;
            }
        }

        public static class Privacy extends Item {

            @Nullable
            @Override
            public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState) {

                final View view = inflater.inflate(R.layout.settings_privacy, container, false);

                final ImageView emailHidePrivacy = view.findViewById(R.id.email_hide_icon);
                final ImageView telHidePrivacy = view.findViewById(R.id.tel_hide_icon);
                final EditText emailText = view.findViewById(R.id.email_value);
                final EditText telText = view.findViewById(R.id.tel_value);

                // One listener serves both save buttons: the tel_save id reads the telephone field
                // and any other id reads the email field, trimmed.
                final View.OnClickListener onSaveClick = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String contact = (v.getId() == R.id.tel_save ? telText : emailText).getText().toString().trim();

                        // Starts verification of the typed contact. Only on success does the code
                        // dialog open, and a failure is toasted and logged at debug level.
                        API.Auth.request(contact, null,
                                new API.Success<AuthResult>() {
                                    @Override
                                    public void onHandle(AuthResult authResult) {
                                        // Each code the dialog submits goes to API.Auth.exchange
                                        // with the same contact. The dialog closes only when the
                                        // exchange succeeds, so a wrong code leaves it open with
                                        // an error toast.
                                        VerificationDialog.getInstance(getChildFragmentManager(), (mainDialog, code) -> {
                                            API.Auth.exchange(contact, code, authIdResult -> {
                                                Toast.makeText(requireContext(), "OK", Toast.LENGTH_LONG).show();
                                                mainDialog.dismiss();
                                            }, new API.Failed() {
                                                @Override
                                                public void onFailed(API.Error throwable) {
                                                    Txt.failed(requireContext(), throwable);
                                                }
                                            });
                                            // This toast appears as soon as the exchange request
                                            // is issued, before its result arrives.
                                            Toast.makeText(requireContext(), "Input code...", Toast.LENGTH_SHORT).show();
                                        }).show();
                                    }
                                },
                                throwable -> {
                                    Toast.makeText(requireContext(), Txt.des(throwable), Toast.LENGTH_LONG).show();
                                    Log.d(getClass().getName(), throwable.toString());
                                });
                    }
                };

                view.findViewById(R.id.email_save).setOnClickListener(onSaveClick);
                view.findViewById(R.id.tel_save).setOnClickListener(onSaveClick);

                // The visibility listeners and field values are set only once the user record
                // arrives. Until then taps on the eye icons do nothing, and a failed load has no
                // handler.
                API.User.get(Session.id, true, new API.Success<UserDto>() {
                    @Override
                    public void onHandle(final UserDto userDto) {
                        final View.OnClickListener onVisibleClick = new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The icon's tag picks the contact: the tag "telephone" selects
                                // the telephone flag and any other tag selects the email flag.
                                final String type = String.valueOf(v.getTag());
                                final boolean isTel = type.equals("telephone");
                                final boolean isHidden = isTel ? userDto.h_telephone : userDto.h_email;
                                // The icon flips before the request completes, but the cached
                                // userDto flag changes only on success, and a failure restores the
                                // old icon. Example: with email hidden (true) the eye-off icon
                                // shows, and a tap shows the open eye and sends false.
                                setStateImageView((ImageView) v, !isHidden);
                                API.User.changeVisibleContact(type, !isHidden,
                                        new API.Success<Object>() {
                                            @Override
                                            public void onHandle(Object unused) {
                                                if (isTel) userDto.h_telephone = !isHidden;
                                                else userDto.h_email = !isHidden;
                                            }
                                        },
                                        new API.Failed() {
                                            @Override
                                            public void onFailed(API.Error throwable) {
                                                Toast.makeText(requireContext(), Txt.des(throwable), Toast.LENGTH_SHORT).show();
                                                setStateImageView((ImageView) v, isHidden);
                                            }
                                        }
                                );
                            }
                        };

                        emailHidePrivacy.setOnClickListener(onVisibleClick);
                        telHidePrivacy.setOnClickListener(onVisibleClick);

                        // Icons start from the server's flags, where true shows the eye-off icon.
                        setStateImageView(telHidePrivacy, userDto.h_telephone);
                        setStateImageView(emailHidePrivacy, userDto.h_email);

                        telText.setText(userDto.telephone);
                        emailText.setText(userDto.email);
                    }

                    // A true flag shows the eye-off icon and false shows the open eye, for either
                    // contact type.
                    private void setStateImageView(ImageView imageView, boolean hidden) {
                        imageView.setImageResource(hidden ? R.drawable.ic_gray_eye_off : R.drawable.ic_gray_eye);
                    }
                }, null);

                return view;
            }
        }

        public static class Security extends Item {
            /**
             * Backing list shared by the adapter, the delete handler, the initial load and the add
             * dialog. Each of them calls notifyDataSetChanged after a change, so id order is
             * restored.
             */
            private final FastCollection<UserDto.SecurityTrip> items = new FastCollection<>();
            /**
             * Kept as a field so the load and add callbacks, which sit outside the adapter, can
             * reach its sorting notifyDataSetChanged.
             */
            private BaseAdapter baseAdapter;

            @Nullable
            @Override
            public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
                final ListView view = (ListView) inflater.inflate(R.layout.settings_security, container, false);

                view.setAdapter(baseAdapter = new BaseAdapter() {

                    // Orders contacts by ascending id, so ids 7, 3, 5 display as 3, 5, 7.
                    private final Comparator<UserDto.SecurityTrip> comparator = new Comparator<UserDto.SecurityTrip>() {
                        @Override
                        public int compare(UserDto.SecurityTrip o1, UserDto.SecurityTrip o2) {
                            return Integer.compare(o1.id, o2.id);
                        }
                    };

                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public void notifyDataSetChanged() {
                        // Sorting inside notify gives every caller that changes items the id order
                        // without sorting on its own, and the sort happens before the ListView
                        // redraws.
                        Collections.sort(items, comparator);
                        super.notifyDataSetChanged();
                    }

                    @Override
                    public UserDto.SecurityTrip getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Row ids are the item's hashCode rather than its position.
                        return getItem(position).hashCode();
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final Holder holder;
                        // A new row builds a Holder, which inflates its own layout, while a
                        // recycled row gets back the Holder stored in its tag.
                        if (convertView == null) {
                            holder = new Holder();
                        } else {
                            holder = (Holder) convertView.getTag();
                        }
                        // Every call redraws the row with the item at this position, recycled or
                        // not. The tag is set each time so a new row can be recycled later.
                        holder.onDraw(getItem(position));
                        holder.rootView.setTag(holder);
                        return holder.rootView;
                    }

                    final View.OnClickListener onDeleteListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The delete button's tag holds the row's item, set in Holder.onDraw,
                            // and an untagged button does nothing.
                            final UserDto.SecurityTrip item = (UserDto.SecurityTrip) v.getTag();
                            if (item == null) return;

                            API.User.Security.delete(item.getId(),
                                    new API.Success<Object>() {
                                        @Override
                                        public void onHandle(Object response) {
                                            // The row disappears only after the server confirms
                                            // the deletion, and only if the item is still in the
                                            // list. A failure leaves the list unchanged and shows
                                            // an error toast.
                                            if (items.remove(item)) notifyDataSetChanged();
                                        }
                                    },
                                    new API.Failed() {
                                        @Override
                                        public void onFailed(API.Error throwable) {
                                            Txt.failed(requireContext(), throwable);
                                        }
                                    }
                            );
                        }
                    };

                    class Holder extends MainTool.ViewHolder<UserDto.SecurityTrip> {
                        /**
                         * Inflated with no parent, and the ListView lays out the returned row
                         * itself.
                         */
                        final View rootView = android.view.View.inflate(requireContext(), R.layout.settings_security_item, null);

                        final TextView nameView = rootView.findViewById(R.id.name);
                        final TextView contactView = rootView.findViewById(R.id.contact);
                        final TextView deleteView = rootView.findViewById(R.id.delete);

                        {
                            // The delete listener is attached once per Holder; which item it
                            // deletes comes from the tag set on each draw.
                            deleteView.setOnClickListener(onDeleteListener);
                        }

                        @Override
                        protected void onDraw() {
                            // Tagging the delete button with the current item ties a recycled
                            // row's button to the item it now shows. The contact line shows the
                            // item's email.
                            deleteView.setTag(item);
                            nameView.setText(item.name);
                            contactView.setText(item.email);
                        }
                    }
                });

                // The add button is a footer row, not part of items, so getCount and adapter
                // positions count only contacts.
                view.addFooterView(getFooterList());

                /* Load security contacts */
                API.User.Security.get(new API.Success<UserDto.SecurityTrip[]>() {
                    @Override
                    public void onHandle(UserDto.SecurityTrip[] response) {
                        items.addAll(Arrays.asList(response));
                        baseAdapter.notifyDataSetChanged();
                    }
                }, null);

                return view;
            }

            private View getFooterList() {
                // The add dialog is built once per footer under a random tag in the child fragment
                // manager, and shown each time the footer is tapped.
                final MainDialogFr addDialog = MainDialogFr.getInstance(getChildFragmentManager(), UUID.randomUUID().toString(), new MainDialogFr.Executor() {
                    @Override
                    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                        final View view = inflater.inflate(R.layout.settings_security_dialog, container, false);

                        final EditText emailView = view.findViewById(R.id.email);
                        final EditText nameView = view.findViewById(R.id.name);

                        view.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Validation failures are thrown as exceptions so the catch below
                                // shows their message through Txt.failed. An empty name, or an
                                // email the Commons EmailValidator rejects, never reaches the API.
                                try {
                                    final String name = nameView.getText().toString().trim();
                                    if (name.isEmpty()) throw new Exception("Incorrect name!");

                                    final String email = emailView.getText().toString().trim();
                                    if (!EmailValidator.getInstance().isValid(email))
                                        throw new Exception("Incorrect email!");

                                    // On success the contact returned by the server, not the typed
                                    // values, is added, the list re-sorted and the dialog closed.
                                    // On failure the dialog stays open with an error toast.
                                    API.User.Security.add(new NewSecurityContact(name, email),
                                            new API.Success<UserDto.SecurityTrip>() {
                                                @Override
                                                public void onHandle(UserDto.SecurityTrip securityTrip) {
                                                    items.add(securityTrip);
                                                    baseAdapter.notifyDataSetChanged();
                                                    mainDialog.dismiss();
                                                }
                                            },
                                            new API.Failed() {
                                                @Override
                                                public void onFailed(API.Error throwable) {
                                                    Txt.failed(requireContext(), throwable);
                                                }
                                            });
                                } catch (Throwable throwable) {
                                    Txt.failed(requireContext(), throwable);
                                }
                            }
                        });

                        return view;
                    }
                });

                // Converts 8 dp to pixels for the current screen and rounds, so a density of 2.0
                // gives 16 px and 1.5 gives 12 px.
                final int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, requireContext().getResources().getDisplayMetrics()));

                final TextView add = new TextView(requireContext());
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addDialog.show();
                    }
                });
                // The text is aligned to the end side, which is the right side in left-to-right
                // layouts.
                add.setLayoutParams(MainTool.View.MP_MP);
                add.setText(R.string.add_contact);
                add.setGravity(Gravity.END);
                add.setPadding(padding, padding, padding, padding);

                return add;
            }
        }
    }
}
