/*
 * Lets the user block or unblock one user, with a reason, through a small dialog. The three
 * requests are built in onCreate from the userId that getInstance stores. getView then sends a
 * check request to fill in the current status and reason. Block and Unblock share one click
 * listener, which sends the add or remove request, redraws the status and closes the dialog one
 * second after the response.
 */
package com.mitato.vamos.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.mitato.vamos.MitatoAPI;
import com.mitato.vamos.R;
import com.mitato.vamos.main.MainDialogFr;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.tool.Response;

import org.json.JSONObject;

public class BlacklistDialog extends MainDialogFr {

    /**
     * Stores the tag, the fragment manager and the target user on the new dialog. The userId must
     * be set here, before onCreate, because initRequests reads it when it builds the check and
     * remove requests.
     */
    public static BlacklistDialog getInstance(FragmentManager fm, Object tag, int userId) {
        BlacklistDialog dialog = new BlacklistDialog();
        dialog.tag = String.valueOf(tag);
        dialog.fragmentManager = fm;
        dialog.userId = userId;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate, so the three requests and their userId parameters already
        // exist when the view built later sends them.
        initRequests();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View getView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.dialog_blacklist, container, false);
        TextView statusView = view.findViewById(R.id.status);
        EditText reasonView = view.findViewById(R.id.reason);
        Button blockView = view.findViewById(R.id.block);
        Button unblockView = view.findViewById(R.id.unblock);

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the Block button counts as a lock, so any other view that uses this
                    // listener sends the remove request.
                    boolean isLock = v.getId() == R.id.block;
                    // Only the add request gets a body, and it is rebuilt on each tap so that it
                    // carries the reason typed at that moment.
                    if (isLock) initParamsRequestForAddBeforeSend();

                    MitatoAPI.onRequest(requireActivity(), isLock ? requestForAdd : requestForRemove, new com.mitato.vamos.tool.Handler() {
                        @Override
                        public void onFinal(Response response) {
                            super.onFinal(response);
                            redrawStatusView(isLock);

                            // After a block the typed reason stays, and after an unblock the field
                            // is cleared.
                            reasonView.setText(isLock ? reasonView.getText() : null);
                            // Moves the cursor to the end of the text, which is 0 once the field
                            // is cleared.
                            reasonView.setSelection(reasonView.getText().length());

                            // The one-second delay keeps the new status on screen before the
                            // dialog closes.
                            BlacklistDialog.this.handler.postDelayed(BlacklistDialog.this::dismiss, 1000);
                        }

                        @Override
                        protected void onFailed(Exception exception) {
                            BlacklistDialog.this.dismiss();
                        }
                    }).start();

                } catch (Exception ignore) {
                    dismiss();
                }
            }

            private void initParamsRequestForAddBeforeSend() throws Exception {
                JSONObject object = new JSONObject();
                object.put("userId", userId);
                object.put("reason", reasonView.getText().toString());
                requestForAdd.setBody(object, true);
            }

            private void redrawStatusView(boolean isLock) {
                statusView.setText(isLock ? R.string.blocked_status : R.string.unblocked_status);
                statusView.setTextColor(getResources().getColor(isLock ? R.color.colorDarkRed : R.color.colorDarkGreen));
            }
        };

        blockView.setOnClickListener(onClick);
        unblockView.setOnClickListener(onClick);

        MitatoAPI.onRequest(requireActivity(), requestForCheck, new com.mitato.vamos.tool.Handler() {
            @Override
            public void onFinal(Response response) {
                super.onFinal(response);
                UserDto.Blacklist blacklist = response.getData(UserDto.Blacklist.class);
                statusView.setText(blacklist.inBlacklist ? R.string.blocked_status : R.string.unblocked_status);
                statusView.setTextColor(BlacklistDialog.this.getResources().getColor(blacklist.inBlacklist ? R.color.colorDarkRed : R.color.colorDarkGreen));

                // The reason from the server fills the field only while it is empty, so text the
                // user has already typed is kept.
                if (reasonView.getText().length() == 0) {
                    reasonView.setText(blacklist.reason);
                    reasonView.setSelection(reasonView.getText().length());
                }
            }

            @Override
            protected void onFailed(int code) {
                BlacklistDialog.this.dismiss();
            }
        }).start();

        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    private MitatoAPI.Request requestForAdd;

    private MitatoAPI.Request requestForCheck;

    private MitatoAPI.Request requestForRemove;


    private void initRequests() {
        requestForAdd = new MitatoAPI.Request("POST", "user/addInBlacklist");

        requestForCheck = new MitatoAPI.Request("GET", "user/checkInBlacklist");
        requestForCheck.addParam("userId", userId);

        requestForRemove = new MitatoAPI.Request("DELETE", "user/removeFromBlacklist");
        requestForRemove.addParam("userId", userId);
    }

    /**
     * Runs the delayed dismiss posted after a block or unblock response.
     */
    private final Handler handler = new Handler();
    private int userId;
}
