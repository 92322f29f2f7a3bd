/*
 * Drives picking or capturing media through activity results. A Request carries the intent, the
 * permissions it needs and a Completion of callbacks, and onRequest files it under a request code
 * before it either asks for permissions or launches. The host activity or fragment must forward
 * onRequestPermissionsResult and onActivityResult here. A fully granted permission result launches
 * the held request. A result under a known code yields a Uri that goes to onExtracted and, when
 * the request wants an upload, through API.Media.upload.
 */
package com.mitato.vamos.tool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.model.input.FileDto;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;

public class MediaInterceptor {
    /**
     * The counter is static, so codes are unique across every interceptor in the process; the
     * first code handed out is 1.
     */
    private static final AtomicInteger requestCodes = new AtomicInteger();

    public static abstract class Request {
        public String type;
        public Completion completion;
        public Intent intent;
        public String[] permission;
        public Integer requestCode;
        public Uri uri;

        protected boolean needUpload = false;

        public Request(String type) {
            this.type = type;
        }

        public Request(String type, boolean needUpload) {
            this.type = type;
            this.needUpload = needUpload;
        }

        /**
         * A preset uri, which quick sets for photo capture, wins over the result intent's data; if
         * there is neither, the result is null.
         */
        private Uri getUri (Intent data) {
            if (this.uri != null)
                return uri;
            else if (data == null)
                return null;
            else
                return data.getData();
        }

        public InputStreamRequestBody getInputStreamRequestBody (Context context, Uri uri) {
            // Only requests built with needUpload get a body; null makes onActivityResult skip the
            // upload.
            return needUpload ? new InputStreamRequestBody(context, uri) : null;
        }

        public abstract String getExtension ();

        public static class Image extends Request {
            public Image(String type) {
                this(type, false);
            }

            public Image(String type, boolean needUpload) {
                super(type, needUpload);
            }

            public final MediaInterceptor.Request.Image quick (Context context, boolean forTakePhoto) {
                if (forTakePhoto) this.uri = MainTool.File.createExternalUri(context, Objects.requireNonNull(this.type), String.format("%s.%s", UUID.randomUUID().toString(), this.getExtension()));
                Intent intent = forTakePhoto ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : new Intent(Intent.ACTION_PICK);
                if (forTakePhoto) intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                if (forTakePhoto) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (!forTakePhoto) intent.setType(String.format("image/%s", this.getExtension()));
                this.intent = intent;
                // Only capture asks for storage permissions; picking needs none here.
                this.permission = forTakePhoto ? new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                } : null;
                return this;
            }

            public static class Jpg extends Image {
                public Jpg(String type) {
                    // Jpg defaults needUpload to true, while the base Image defaults it to false.
                    this(type, true);
                }
                public Jpg(String type, boolean needUpload) {
                    super(type, needUpload);
                }

                public String getExtension () {
                    return "jpg";
                }
            }

            public String getExtension () {
                return "*";
            }
        }
    }

    public static class Completion {
        public void onUploaded (FileDto fileDto) { }
        public void onExtracted (Uri uri) { }
        public void onUploading (Call call) { }
        public void onFailed (Throwable e) { }
    }

    /**
     * Maps each request code to its pending Request and is shared by onRequest and both result
     * callbacks; entries are never removed.
     */
    HashMap<Integer, Request> holding = new HashMap<>();

    private Activity activity;
    private Fragment fragment;

    public MediaInterceptor(Activity activity) {
        this.activity = activity;
    }

    public MediaInterceptor(Fragment fragment) {
        this.fragment = fragment;
    }

    private Activity getActivity () {
        // requireActivity throws when the fragment is not attached to an activity.
        return activity == null
                ? fragment.requireActivity()
                : activity;
    }

    private void onRequest (Request request) {
        // Launching through the fragment sends the result to the fragment's own onActivityResult,
        // which must hand it on here.
        if (activity != null)
            activity.startActivityForResult(request.intent, request.requestCode);
        else if (fragment != null)
            fragment.startActivityForResult(request.intent, request.requestCode);
        else
            throw new RuntimeException("Not found activity or fragment for request!");
    }

    public Integer onRequest (Request request, Completion completion) {
        request.completion = completion;
        // A code the caller supplies is kept; otherwise the next counter value is used, and
        // reusing a code replaces the request held under it.
        if (request.requestCode == null)
            request.requestCode = requestCodes.incrementAndGet();
        this.holding.put(request.requestCode, request);
        Activity targetActivity = getActivity();
        // If any permission is missing, all of them are requested at once and launching waits for
        // onRequestPermissionsResult. A fragment asks itself, so the answer reaches its own
        // onRequestPermissionsResult, which hands it on here.
        if (request.permission != null)
            for (String s : request.permission)
                if (ContextCompat.checkSelfPermission(targetActivity, s) != PackageManager.PERMISSION_GRANTED) {
                    if (fragment != null)
                        fragment.requestPermissions(request.permission, request.requestCode);
                    else
                        ActivityCompat.requestPermissions(targetActivity, request.permission, request.requestCode);
                    // Returns without launching; the launch happens later, in
                    // onRequestPermissionsResult.
                    return request.requestCode;
                }
        onRequest(request);
        return request.requestCode;
    }

    public boolean onActivityResult (int requestCode, int resultCode, Intent data) {
        Request request;
        // false tells the host the code is not one of these requests, so it can handle the code
        // elsewhere.
        if ((request = holding.get(requestCode)) == null)
            return false;
        if (resultCode == Activity.RESULT_OK) {
            Uri uri;
            // On RESULT_OK with a Uri, onExtracted runs first; for an upload request onUploading
            // then receives the Call, and later either onUploaded or onFailed fires. With no
            // completion the Uri is dropped, but the result still counts as handled.
            if ((uri = request.getUri(data)) != null) {
                if (request.completion != null) {
                    request.completion.onExtracted(uri);
                    InputStreamRequestBody inputStreamRequestBody;
                    if ((inputStreamRequestBody = request.getInputStreamRequestBody(getActivity(), uri)) != null) {
                        // completion is checked again inside each callback because it is a public
                        // field that may be cleared before the upload finishes.
                        request.completion.onUploading(API.Media.upload(request.type, inputStreamRequestBody, item -> {
                            if (request.completion != null)
                                request.completion.onUploaded(item);
                        }, error -> {
                            if (request.completion != null)
                                request.completion.onFailed(error);
                        }));
                    }
                    return true;
                }
                else
                    return true;
            }
            else {
                if (request.completion != null) {
                    request.completion.onFailed(new Throwable("Can't get Uri!"));
                }
                // A missing Uri, like a non-OK result such as a cancel, reports onFailed, yet the
                // code still counts as handled.
                return true;
            }
        }
        else {
            if (request.completion != null) {
                request.completion.onFailed(new Throwable("Result not OK!"));
            }
            return true;
        }
    }

    public boolean onRequestPermissionsResult (int requestCode, @SuppressWarnings("unused") String[] permissions, int[] grantResults) {
        Request request;
        if ((request = holding.get(requestCode)) == null)
            return false;
        // One denial fails the whole request, and so does an empty grantResults array, as on a
        // cancelled prompt.
        for (int grantResult : grantResults.length > 0 ? grantResults : new int[]{PackageManager.PERMISSION_DENIED})
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                if (request.completion != null) {
                    request.completion.onFailed(new Throwable("Not permitted!"));
                }
                return true;
            }
        // With every permission granted, the request launches from the same host that onRequest
        // would use.
        onRequest(request);
        return true;
    }

}
