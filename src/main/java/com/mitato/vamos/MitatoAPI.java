package com.mitato.vamos;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MitatoAPI
{
    private static Class responseBody = String.class;
    private static String URL = "null";
    private static int timeOut = 16000;
    private static String tag = "MitatoAPI";

    //////////////////////////////////////////////////////////////////////////// INIT

    /**
     * Using this static method initialize global settings. If it not called, application will be throws "Not initialized" exception everytime!
     * @param baseURL is a basic URL for your endpoints.
     * @param timeOut specify timeout connection in milliseconds.
     * @param responseBody is a basic body for all responses.
     */
    public static void init (String baseURL, int timeOut, final Class responseBody)
    {
        MitatoAPI.responseBody = responseBody;
        MitatoAPI.timeOut = timeOut;
        MitatoAPI.URL = baseURL + "/";
    }

    /**
     * Setup tag for log messages
     * @param tag is a tag value
     */
    public static void tag (final String tag)
    {
        MitatoAPI.tag = tag;
    }

    //////////////////////////////////////////////////////////////////////////// ON REQUEST

    /**
     * This function performing a single request for a synchronous call.
     * @param request - specific request.
     * @return or {Response} for success response or {Exception} for any exception.
     * Response contains data in the specified request -> responseBody
     */
    public static Object onRequest (Request request)
    {
        // Marks the request busy for its whole run. The failure path clears it below, and the
        // Response constructor clears it once the body is consumed or handed over.
        request.performing = true;

        HttpURLConnection connection = null;
        try
        {
            // MitatoAPI.URL starts as the text "null" until init runs. Each Request copies it when
            // constructed, so a Request built before init fails here even if init is called later.
            if (request.URL.startsWith("null")) {
                throw new Exception("Not initialized!");
            }

            final StringBuilder urlBuilder = new StringBuilder(request.URL);
            urlBuilder.append('?');

            if (request.connectStaticParams) {
                // Static params are written before the request's own. A key present in both is
                // sent twice rather than overridden.
                for (final Param param : StaticManager.params) {
                    if (!param.isConnected()) continue;
                    // Both key and value are URL-encoded here, so callers pass raw text.
                    urlBuilder.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
                }
            }

            for (final Param param : request.params) {
                if (!param.isConnected()) continue;
                urlBuilder.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
            }

            // Drops the last character, which is either the '?' (no params) or the trailing '&'.
            // For example, "…/users?a=1&" becomes "…/users?a=1", and "…/users?" becomes "…/users".
            request.lastURL = urlBuilder.substring(0, urlBuilder.length() - 1);
            final URL url = new URL(request.lastURL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(request.method);
            // Only the connect timeout comes from the request; the read timeout stays at the
            // HttpURLConnection default.
            connection.setConnectTimeout(request.timeOut);
            connection.setUseCaches(false);

            if (request.connectStaticHeaders) {
                for (final Header header : StaticManager.headers) {
                    if (!header.isConnected()) continue;
                    // addRequestProperty keeps earlier values for the same name, so static and
                    // per-request headers with one key are both sent.
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
            }

            for (final Header header : request.headers) {
                if (!header.isConnected()) continue;
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            // Only header names are logged, values may hold credentials
            Log.d("cameracccameracc", connection.getRequestProperties().keySet().toString());
            // A body can only be written to a connection opened for output.
            connection.setDoOutput(request.body != null);
            // All headers must be set before connect; a property added after this point throws.
            connection.connect();

            //SET BODY
            if (request.body != null) {
                // The body is written after connecting. Any Content-Type header it needs was
                // already added to request.headers by setBody.
                final OutputStream outputStream = connection.getOutputStream();
                request.body.onWriteToOutputStream(outputStream);
                outputStream.close();
            }

            // The Response constructor reads the status code and body, so network and parse errors
            // from there are also caught below.
            return new Response(connection, request);
        }
        catch (Exception e)
        {
            if (connection != null)
            {
                // Each stream is closed in its own try, so a failure on one (for example, no error
                // stream) does not skip the others.
                try {
                    connection.getOutputStream().close();
                }catch (Exception ignored){}
                try {
                    connection.getInputStream().close();
                }catch (Exception ignored){}
                try {
                    connection.getErrorStream().close();
                }catch (Exception ignored){}
            }
            request.performing = false;
            // Errors are returned, not thrown. The caller must check whether the result is a
            // Response or an Exception.
            return e;
        }
    }


    /**
     * This function performing a single request for an asynchronous call.
     * @param activity is required because it will be used for result operation in UI Thread if you catch response data in response.
     * @param handler is a target object to called function onSuccess(Response resp) {} if is performed request or onFailed(Exception e)
     * Response contains data in the specified request -> responseBody
     * @return Thread -> to perform the thread use the start() function, example = (...).start();
     */
    public static Thread onRequest (final Activity activity, final Request request, final Handler.OUT handler)
    {
        // The thread is returned unstarted; nothing happens until the caller calls start().
        return new Thread(new Handler.IN(activity, request, handler));
    }

    /**
     * This function performing a single request for an asynchronous call.
     * @param runnable will perform after handler.
     * @param activity is required because it will be used for result operation in UI Thread if you catch response data in response.
     * @param handler is a target object to called function onSuccess(Response resp) {} if is performed request or onFailed(Exception e)
     * Response contains data in the specified request -> responseBody
     * @return Thread -> to perform the thread use the start() function, example = (...).start();
     */
    public static Thread onRequest (Runnable runnable, final Activity activity, final Request request, final Handler.OUT handler)
    {
        return new Thread(new Handler.IN(runnable, activity, request, handler));
    }

    //////////////////////////////////////////////////////////////////////////// INHERITANCE

    public static class Handler
    {
        /**
         * Callback base class. run() executes on the UI thread and dispatches the result stored by
         * IN.
         */
        public static abstract class OUT implements Runnable
        {
            private Object response = null;
            private Runnable runnable = null;

            @Override
            public final void run()
            {
                Log.d(tag, UUID.randomUUID().toString());
                if (this.response instanceof Response)
                {
                    onSuccess((Response)this.response);
                }
                else
                {
                    // A result that is neither a Response nor an Exception is reported as a
                    // generic Exception, so onFailed never receives null.
                    onFailed(this.response instanceof Exception ? (Exception)this.response : new Exception("Error..."));
                }

                // The runnable is not executed here; it is used only as a monitor. A thread
                // waiting on it inside synchronized(runnable) wakes after onSuccess or onFailed
                // has returned.
                if (this.runnable != null)
                {
                    // notify requires holding the monitor of the same object.
                    synchronized (this.runnable)
                    {
                        this.runnable.notify();
                    }
                }
            }

            protected abstract void onSuccess (Response resp);
            protected abstract void onFailed (Exception e);
        }

        private static class IN implements Runnable
        {
            private Runnable runnable = null;

            private final OUT handler;
            private final Request request;
            private final Activity activity;
            private IN (Activity activity, Request request, OUT handler)
            {
                this.activity = activity;
                this.request = request;
                this.handler = handler;
            }
            private IN (Runnable runnable, Activity activity, Request request, OUT handler)
            {
                this.runnable = runnable;
                this.activity = activity;
                this.request = request;
                this.handler = handler;
            }

            @Override
            public void run()
            {
                // Both fields are set before the handler is posted, so run() on the UI thread sees
                // the finished result.
                this.handler.runnable = runnable;
                // This is the blocking network call, performed on this background thread.
                this.handler.response = MitatoAPI.onRequest(request);
                // Callbacks are posted to the activity's UI thread, so they may touch views.
                activity.runOnUiThread(handler);
                Thread.currentThread().interrupt();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////// CLASSES & STATIC MANAGER

    public final static class StaticManager
    {
        /**
         * These lists are shared by every Request whose connectStatic flags are true.
         */
        private final static List<Param> params = new CopyOnWriteArrayList<>();
        private final static List<Header> headers = new CopyOnWriteArrayList<>();

        //////////////////////////////////////////////////////////////// ADD BY VALUE
        public static Header addHeader (final String key, final Object value)
        {
            final Header header = new Header(key, String.valueOf(value));
            // List.add always returns true, so this never returns null.
            return !headers.add(header) ? null : header;
        }

        public static Param addParam (final String key, final Object value)
        {
            final Param param = new Param(key, String.valueOf(value));
            return !params.add(param) ? null : param;
        }

        //////////////////////////////////////////////////////////////// ADD BY REFERENCE

        public static Header addHeader (final Header header)
        {
            // Header does not override equals, so contains matches only the same instance. Equal
            // key/value pairs added as separate objects are kept twice.
            return headers.contains(header) ? header : !headers.add(header) ? null : header;
        }

        public static Param addParam (final Param param)
        {
            return params.contains(param) ? param : !params.add(param) ? null : param;
        }

        //////////////////////////////////////////////////////////////// REMOVE

        public static boolean removeHeader (final Header header)
        {
            return headers.remove(header);
        }

        public static boolean removeParam (final Param param)
        {
            return params.remove(param);
        }

        public static void clearHeaders ()
        {
            headers.clear();
            System.gc();
        }

        public static void clearParams ()
        {
            params.clear();
            System.gc();
        }
    }

    public static class Response
    {
        private final int code;
        private final ArrayList<Header> headers = new ArrayList<>();

        private Object data;

        /**
         * Reading the status code blocks until the response headers arrive.
         */
        private Response (HttpURLConnection connection, Request request) throws Exception
        {
            this.code = connection.getResponseCode();

            for (final Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
            {
                // The HTTP status line is listed under a null key and is skipped.
                if (header.getKey() == null) continue;
                final StringBuilder value = new StringBuilder();
                for (final String v : header.getValue()) {
                    // Repeated values for one header are joined as a list. For example, Set-Cookie
                    // values "a=1" and "b=2" become "a=1, b=2".
                    value.append(value.length() > 0 ? ", " : "").append(v);
                }
                this.headers.add(new Header(header.getKey(), value.toString()));
            }

            // Codes 400 and above carry their body on the error stream; getInputStream would throw
            // for them.
            final InputStream inputStream = this.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // An error answer with no body has no error stream; the Response then carries the code
            // alone.
            if (inputStream == null) {
                request.performing = false;
                return;
            }
            // JSON is non-null only for JSONObject or JSONArray. It selects which parser
            // onInitTextData uses.
            final Class JSON = request.responseBody == JSONObject.class || request.responseBody == JSONArray.class ? request.responseBody : null;

            if (JSON != null || request.responseBody == String.class)
            {
                this.onInitTextData(inputStream, JSON);
                request.performing = false;
            }
            else if (request.responseBody == InputStream.class)
            {
                // The open stream is handed to the caller, who must read and close it. performing
                // is cleared before the caller has read any data.
                this.data = inputStream;
                request.performing = false;
            }
            else
            {
                // For unsupported types the stream is closed and the exception reaches onRequest,
                // which returns it.
                inputStream.close();
                throw new Exception("Can't convert to specific type!");
            }
        }

        public int getCode (){ return this.code; }
        public Object getData (){ return this.data; }
        /**
         * Header names are matched exactly and case-sensitively. Only the first match is returned.
         */
        public String getHeader (final String key)
        {
            for (final Header header : this.headers) {
                if (header.key.equals(key)) return header.value;
            }
            return null;
        }

        private void onInitTextData (final InputStream inputStream, Class JSON) throws Exception
        {
            // InputStreamReader uses the platform default charset here.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder data = new StringBuilder();
            // Read as characters, not lines, so the text keeps its line breaks.
            final char[] buffer = new char[1024];
            for (int count; (count = reader.read(buffer)) != -1;) data.append(buffer, 0, count);
            reader.close();
            final String text = data.toString();

            // JSONObject, JSONArray, or the raw string, depending on the requested type.
            this.data = JSON != null ? JSON == JSONObject.class ? new JSONObject(text) : new JSONArray(text) : text;
        }
    }

    public static class Request
    {
        /**
         * Timeout, base URL and response type are copied from the globals at construction. Later
         * calls to init do not change existing requests.
         */
        private int timeOut = MitatoAPI.timeOut;
        private String lastURL = null;
        private String URL = MitatoAPI.URL;
        private String method = "GET";
        private volatile boolean performing = false;
        private boolean connectStaticHeaders = true;
        private boolean connectStaticParams = true;

        private Class responseBody = MitatoAPI.responseBody;
        private final ArrayList<Param> params = new ArrayList<>();
        private final ArrayList<Header> headers = new ArrayList<>();

        //////////////////////////////////////////////////////////////////////////// CONSTRUCTORS
        public Request (final String endPoint){  this.URL = this.URL.concat(endPoint);   }
        public Request (final String method, final String endPoint){  this.URL = this.URL.concat(endPoint); this.method = method;   }
        public Request (final String method, final String endPoint, final Class responseBody){this.URL = this.URL.concat(endPoint);this.responseBody = responseBody;this.method = method;}
        /**
         * With replaceStatic set to true, the URL is used as given, without the base URL prefix.
         */
        public Request (final String method, final String URL, boolean replaceStatic){this.URL = replaceStatic ? URL : this.URL.concat(URL);this.method = method;}

        //////////////////////////////////////////////////////////////////////////// SET PROPERTIES

        public Class setResponseBody (Class responseBody)
        {
            return this.responseBody = responseBody;
        }

        public String setURL (final String URL)
        {
            return this.URL = URL;
        }

        public String setMethod (final String method)
        {
            return this.method = method;
        }

        public boolean setConnectStaticHeaders (boolean connectStaticHeaders)
        {
            return this.connectStaticHeaders = connectStaticHeaders;
        }

        public boolean setConnectStaticParams (boolean connectStaticParams)
        {
            return this.connectStaticParams = connectStaticParams;
        }

        public int setTimeOut (final int timeOut)
        {
            return this.timeOut = timeOut;
        }

        //////////////////////////////////////////////////////////////////////////// PUBLIC VOIDS

        public boolean isConnectStaticHeaders (){ return this.connectStaticHeaders; }

        public boolean isConnectStaticParams (){ return this.connectStaticParams; }

        public boolean isPerforming (){ return this.performing; }

        public String getLastURL (){ return this.lastURL; }

        public int getTimeOut (){  return this.timeOut;  }

        /**
         * First parameter for performing request
         * @param key is key
         * @param value is object content.
         * @return Header or null if can't add.
         */
        public Header addHeader (final String key, final Object value)
        {
            // Values are stored through String.valueOf, so a null value becomes the text "null".
            final Header header = new Header(key, value);
            return !this.headers.add(header) ? null : header;
        }

        /**
         * Second parameter for performing request
         * @param key is key
         * @param value is object content.
         * @return Param or null if can't add.
         */
        public Param addParam (final String key, final Object value)
        {
           final Param param = new Param(key, value);
            return !this.params.add(param) ? null : param;
        }

        /**
         * This function will add header (if it not exists) and return it.
         * @param header is an object header to append to the request.
         * @return header if was added already.
         */
        public Header addHeader (final Header header)
        {
            // Matches by identity, as Header has no equals.
            return this.headers.contains(header) ? header : !this.headers.add(header) ? null : header;
        }

        /**
         * This function will add param (if it not exists) and return it.
         * @param param is an object param to append to the request.
         * @return param if was added already.
         */
        public Param addParam (final Param param)
        {
            return this.params.contains(param) ? param : !this.params.add(param) ? null : param;
        }

        /**
         * Set body for request. <br>
         * Keys of multi part value are automatically encoded when the request is perform.
         * @param multipart object containing keys and values to append to request body.
         * @param automatically specify header of multipart/form-data.
         * @throws Exception if onCreateBoundary throws exception.
         */
        public void setBody (Multipart multipart, boolean automatically) throws Exception
        {
            // Removing the old body first takes its Content-Type header out of this request, so
            // switching body types does not leave two Content-Type headers.
            this.removeBody();
            this.body = new Body(multipart);
            // With automatically set to false, no Content-Type is added and the caller must supply
            // one.
            this.body.addDefaultHeader(automatically);
        }

        /**
         * Set body for request.
         * @param JSON object json to append to request body.
         * @param automatically specify header of application/json.
         */
        public void setBody (JSONObject JSON, boolean automatically)
        {
            this.removeBody();
            this.body = new Body(JSON);
            this.body.addDefaultHeader(automatically);
        }

        /**
         * Set body for request.
         * @param JSON object json to append to request body.
         * @param automatically specify header of application/json.
         */
        public void setBody (JSONArray JSON, boolean automatically)
        {
            this.removeBody();
            this.body = new Body(JSON);
            this.body.addDefaultHeader(automatically);
        }

        /**
         * Set body for request.
         * @param text text to append to request body.
         * @param automatically specify header of text/plain.
         */
        public void setBody (String text, boolean automatically)
        {
            this.removeBody();
            this.body = new Body(text);
            this.body.addDefaultHeader(automatically);
        }

        /**
         * Remove specified header for request.
         * @param header is an object of header, is the same object which was add / set.
         * @return true if is successful remove.
         */
        public boolean removeHeader (final Header header)
        {
            return this.headers.remove(header);
        }

        /**
         * Remove specified param for request.
         * @param param is an object of param, is the same object which was add / set.
         * @return true if is successful remove.
         */
        public boolean removeParam (final Param param)
        {
           return this.params.remove(param);
        }

        /**
         * Clear all headers for request.
         */
        public void clearHeaders ()
        {
            this.headers.clear();
            System.gc();
        }

        /**
         * Clear all params for request.
         */
        public void clearParams ()
        {
            this.params.clear();
            System.gc();
        }

        /**
         * Remove of body for request.
         */
        public void removeBody ()
        {
            if (this.body != null)
            {
                // The body's own Header instance is removed, whether or not it was ever added.
                this.body.addDefaultHeader(false);
            }
            this.body = null;
            System.gc();
        }

        //////////////////////////////////////////////////////////////////////////// PRIVATE CLASSES & VOIDS

        private Body body = null;
        /**
         * An inner class, so addDefaultHeader edits the owning request's header list.
         */
        private class Body
        {
            private final Object body;
            private final Header header;
            private String boundary = null;

            private Body (final Multipart body) throws Exception
            {
                // The boundary is generated once per body and shared by the header and the writer.
                // It must be identical in both places.
                this.header = new Header("Content-Type", "multipart/form-data; boundary=" + (this.boundary = Multipart.onCreateBoundary()));
                this.body = body;
            }
            private Body (final String body)
            {
                this.header = new Header("Content-Type", "text/plain");
                this.body = body;
            }
            private Body (final JSONArray body)
            {
                this.header = new Header("Content-Type", "application/json");
                this.body = body;
            }
            private Body (final JSONObject body)
            {
                this.header = new Header("Content-Type", "application/json");
                this.body = body;
            }
            /**
             * add is true to attach this body's Content-Type header and false to detach it.
             */
            private void addDefaultHeader (boolean add)
            {
                if (add) {
                    headers.add(this.header);
                } else {
                    headers.remove(this.header);
                }
            }
            private void onWriteToOutputStream (final OutputStream outputStream) throws Exception
            {
                if (this.body instanceof Multipart)
                {
                    ((Multipart)this.body).onWriteBodyParts(this.boundary, outputStream);
                }
                else
                {
                    // Strings, JSONObject and JSONArray are all sent as their toString() text in
                    // UTF-8.
                    outputStream.write(this.body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        /////////////////////////////////////////////////////////////////////////// TO STRING METHOD

        @Override
        public String toString () {
            return this.method + " " + this.URL + ", is performing = `" + this.performing + "` with timeOut = " + this.timeOut + "\r\n"
                    + "Body: " + "connected = " + (this.body != null) + ", with convert to " + this.responseBody.toString() + "\r\n"
                    + "Static: " + "headers = " + this.connectStaticHeaders + ", params = " + this.connectStaticParams + "\r\n"
                    + "Count: " + "headers = " + this.headers.size() + ", params = " + this.params.size() + "\r\n"
                    + "LastURL: " + this.lastURL;
        }
    }

    public static class Multipart
    {
        private final ArrayList<Data> data = new ArrayList<>();
        private final ContentResolver contentResolver;

        /**
         * Create new multi part value.
         * @param contentResolver is an object to use in operation with files, get from a Context object.
         */
        public Multipart (ContentResolver contentResolver)
        {
            this.contentResolver = contentResolver;
        }

        /**
         * Automatically generated boundary for multi part content.
         * @return string with a new boundary or throw exception if can't be get instance of MD5.
         */
        private static String onCreateBoundary () throws Exception
        {
            // The MD5 digest of the current time in milliseconds, as lowercase hex. Sixteen bytes
            // give 32 characters. Two bodies created in the same millisecond get the same
            // boundary.
            final StringBuilder builder = new StringBuilder();

            //The Boundary always MUST be unique.
            for(final Byte digestByte : MessageDigest.getInstance("MD5").digest(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8))) {
                // "%02X " produces two hex digits plus a space; trim removes the space, so the
                // digits are joined without separators.
                builder.append(String.format("%02X ", digestByte).trim());
            }
            return builder.toString().toLowerCase();
        }

        /**
         * Appending variable to multi part.
         * @param key is name of key or index.
         * @param value is a value or content.
         * @return Data key and value pair or null.
         */
        public Data appendData (final String key, final Object value)
        {
            // String.valueOf turns a null value into the text "null".
            return this.appendData(new Variable(key, String.valueOf(value)));
        }

        /**
         * Appending variable to multi part.
         * @param key is name of key or index.
         * @param uri from file
         * @return Data key and value pair or null.
         */
        public Data appendData (final String key, final Uri uri)
        {
            return this.appendData(new File(key, uri));
        }

        /**
         * Make a clear data in the specific type of multi part.
         */
        public void clearData  ()
        {
            this.data.clear();
            System.gc();
        }

        /**
         * Make a remove data in the specific type of multi part.
         * @param data is an object added to the multi part.
         * @return true if is successful removed
         */
        public boolean removeData  (final Data data)
        {
            return this.data.remove(data);
        }

        /**
         * Based function to append content (data) to multi part.
         * @param data is a pair key(name, index) value.
         * @return data if is successful added.
         */
        private Data appendData (final Data data)
        {
            return !this.data.add(data) ? null : data;
        }

        /**
         * @return is string containing a size of multi part.
         */
        @Override
        public String toString ()
        {
            return String.format(Locale.getDefault(), "dataSize = %d", this.data.size());
        }

        /**
         * Based function for catches real name of file by uri address
         * @param uri is specific address.
         * @return name, can be empty or null.
         */
        private String onGetFileNameByUri (final Uri uri)
        {
            String result = null;
            if (uri.getScheme() != null && uri.getScheme().equals("content"))
            {
                try (Cursor cursor = this.contentResolver.query(uri, null, null, null, null))
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        result = cursor.getString(cursor.getColumnIndex("_display_name"));
                    }
                }
            }

            if (result == null)
            {
                result = uri.getPath();
                if (result != null)
                {
                    // The last path segment is kept. For example, "/storage/x/photo.jpg" yields
                    // "photo.jpg". A path without '/' is returned whole.
                    int cut = result.lastIndexOf('/');
                    if (cut != -1) {
                        result = result.substring(cut + 1);
                    }
                }
            }
            return result;
        }

        /**
         * Based function which do write to the target output stream From specific data of multi part.
         * @param boundary is a custom boundary to using.
         * @param outputStream is a connection output stream.
         * @throws Exception if can't write or can't get stream by uri address.
         */
        private void onWriteBodyParts (final String boundary, final OutputStream outputStream) throws Exception
        {
            // An empty multipart writes nothing at all, not even a closing boundary.
            for (int i = 0;i < this.data.size();i++)
            {
                final Data data = this.data.get(i);
                //PREAMBLE HEADER
                outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                // The field name is URL-encoded unless the caller turned encodedName off.
                outputStream.write(("Content-Disposition: form-data; name=\"" + (data.isEncodedName() ? URLEncoder.encode(data.getName(), StandardCharsets.UTF_8) : data.getName()) + "\"").getBytes(StandardCharsets.UTF_8));
                if (data instanceof File)
                {
                    File file = ((File)data);
                    // The filename is always URL-encoded, regardless of encodedName.
                    outputStream.write(("; filename=\"" + URLEncoder.encode(file.getFileName(), StandardCharsets.UTF_8) + "\"\r\n").getBytes(StandardCharsets.UTF_8));
                    outputStream.write(("Content-Type: " + file.getContentType()).getBytes(StandardCharsets.UTF_8));
                }
                // This blank line ends the part headers; the part content follows directly.
                outputStream.write("\r\n\r\n".getBytes());

                //HEADER IS ALLOCATED
                this.onWritePart(outputStream, data);

                //CLOSING CURRENT PART: the next part's preamble writes the delimiter between parts,
                //so only the last part closes the body.
                outputStream.write((i == this.data.size() - 1 ? "\r\n--" + boundary + "--" : "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            outputStream.flush();
        }

        /**
         * Bassed function for allocating data (depending on his instanceof) to output stream.
         * @param outputStream target stream
         * @param data object;
         * @throws Exception if can't get body part from {data} instanceof Variable or File.
         */
        private void onWritePart (final OutputStream outputStream, final Data data) throws Exception
        {
            //SEND FILE BY URI
            if (data instanceof File)
            {
                // The file is read at send time, not when it is appended, so the URI must still be
                // readable then.
                final InputStream inputStream = this.contentResolver.openInputStream(((File)data).getUri());
                if (inputStream != null)
                {
                    // Copies one byte per call, with no buffer.
                    try {
                        for (int b;(b = inputStream.read()) != -1;) {
                            outputStream.write(b);
                        }
                    } finally {
                        inputStream.close();
                    }
                } else  throw new IOException("Input stream is not available!");
            }

            //SEND STRING VALUE
            if (data instanceof Variable) {
                outputStream.write(((Variable)data).getValue().getBytes(StandardCharsets.UTF_8));
            }
        }

        //////////////////////////////////////////////////////////////////////////// VALUE & UNIT CLASSES

        public class Data
        {
            private String name;
            private boolean encodedName = true;

            /**
             * The constructor is private, so Data objects only come from appendData.
             */
            private Data (final String name){this.name = name;}

            public boolean setEncodedName (boolean encodedName)
            {
                return this.encodedName = encodedName;
            }

            public String setName (final String name)
            {
                return this.name = name;
            }

            public String getName (){ return this.name; }

            public boolean isEncodedName (){ return this.encodedName; }
        }

        private class File extends Data
        {
            private final Uri uri;
            private final String fileName;
            private final String contentType;

            private File (final String key, final Uri uri)
            {
                super(key);
                this.uri = uri;
                // The name and type are resolved once, when the file is appended.
                this.fileName = onGetFileNameByUri(this.uri);
                // May be null if the provider reports no type, in which case "Content-Type: null"
                // is written.
                this.contentType = contentResolver.getType(this.uri);
            }

            private Uri getUri (){return this.uri;}

            private String getFileName (){return this.fileName;}

            private String getContentType (){return this.contentType;}
        }

        private class Variable extends Data
        {
            private final String value;

            private Variable (final String key, final String value){super(key);this.value = value;}

            private String getValue (){return this.value;}
        }
    }

    ///////////////////////////////////////////////////////////////// VALUE & OBJECT CLASS


    /**
     * This class can be represent any header (key, value) sent with the request.
     */
    public static class Header
    {
        private String key;
        private String value;
        private boolean connected = true;

        /**
         * Use this constructor for simple initialize of header
         * @param key is an object represent a name of header.
         * @param value is an object represent a content of header.
         */
        private Header (final String key, final Object value)
        {
            // A null value is stored as the text "null".
            this.value = String.valueOf(value);
            this.key = key;
        }

        public String setKey (final String key){ return this.key = key; }

        public String setValue (final Object value){ return this.value = String.valueOf(value); }

        /**
         * A disconnected header stays in its list but is skipped when requests are sent.
         */
        public boolean setConnected (boolean state){ return this.connected = state; }

        public String getKey (){ return this.key; }

        public String getValue (){ return this.value; }

        public boolean isConnected (){ return this.connected; }

        @Override
        public String toString (){ return String.format("key = %s, value = %s, connected = %b", this.key, this.value, this.connected); }
    }

    /**
     * This class can be represent any param (key, value) the name and value of the param are automatically encoded when the request is perform.
     * Using setter method of key or value not to free mode, automatic (encoding key & value), the key & value must be the same for the properly work of the connection.
     */
    public static class Param
    {
        private String key;
        private String value;
        private boolean connected = true;

        /**
         * Use this constructor for simple initialize of param
         * @param key is an object represent a name of param.
         * @param value is an object represent a content of param.
         */
        private Param (final String key, final Object value)
        {
            this.value = String.valueOf(value);
            this.key = key;
        }

        /**
         * A disconnected param stays in its list but is left out of the query string.
         */
        public boolean setConnected (boolean state){ return this.connected = state; }

        public String setKey (final String key){ return this.key = key; }

        public String setValue (final Object value){ return this.value = String.valueOf(value); }

        public String getKey (){ return this.key; }

        public String getValue (){ return this.value; }

        public boolean isConnected (){ return this.connected; }

        @Override
        public String toString (){ return String.format("key = %s, value = %s, connected = %b", this.key, this.value, this.connected); }
    }
}
