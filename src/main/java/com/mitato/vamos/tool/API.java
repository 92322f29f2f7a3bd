/*
 * Wraps the app's HTTP backend in static, asynchronous calls grouped by endpoint area: chat,
 * trips, users, info, vehicles, auth, radio and media. Requests go through one shared
 * OkHttpClient, or a copy of it. Its first interceptor adds the session's Authorization header and
 * the device language. On a 401 it hands Main::onUnauthorized to MainTool.safety and fails the
 * call. Envelope responses are parsed on the OkHttp worker thread into a Response (error, message,
 * data), then posted to the main thread. There, each endpoint's Callback subclass checks the error
 * field and decodes data into the type its Success handler expects. Any exception on that path is
 * turned into an API.Error and given to the Failed handler. Media.get serves files from a per-type
 * cache directory before downloading them, and Media.upload sends a multipart body with long
 * timeouts.
 */
package com.mitato.vamos.tool;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.mitato.vamos.Constant;
import com.mitato.vamos.activity.Main;
import com.mitato.vamos.main.MainModel;
import com.mitato.vamos.main.MainTool;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.AuthResult;
import com.mitato.vamos.model.input.CountryDto;
import com.mitato.vamos.model.input.CurrencyDto;
import com.mitato.vamos.model.input.FileDto;
import com.mitato.vamos.model.input.FirstQuery;
import com.mitato.vamos.model.input.RadioDto;
import com.mitato.vamos.model.input.SearchLocation;
import com.mitato.vamos.model.input.TripDto;
import com.mitato.vamos.model.input.UserDto;
import com.mitato.vamos.model.input.chat.ChatMessage;
import com.mitato.vamos.model.input.trip.ActionDriverBet;
import com.mitato.vamos.model.local.EditField;
import com.mitato.vamos.model.local.EditNetwork;
import com.mitato.vamos.model.local.NewVote;
import com.mitato.vamos.model.output.AveragePrice;
import com.mitato.vamos.model.output.BeepToCustomer;
import com.mitato.vamos.model.output.FindByTextWithCenterFocus;
import com.mitato.vamos.model.output.FindRootVehicle;
import com.mitato.vamos.model.output.MutableVehicle;
import com.mitato.vamos.model.output.NewMessage;
import com.mitato.vamos.model.output.NewParticipantDto;
import com.mitato.vamos.model.output.NewPrice;
import com.mitato.vamos.model.output.NewSecurityContact;
import com.mitato.vamos.model.output.NewStatusOfTrip;
import com.mitato.vamos.model.output.NewTripRequest;
import com.mitato.vamos.model.output.OutputDriverDataDto;
import com.mitato.vamos.model.output.OutputStatusOfParticipant;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Holds only static members. The nested Callback, Error and Response classes carry the envelope
 * handling that the endpoint groups below build on.
 */
@SuppressWarnings({"unused", "CanBeFinal", "NullableProblems"})
public class API {

    // Handler bound to the main looper. toMainThread posts Callback results and Media download
    // results through it, so those handlers run on the UI thread; the cache hit in Media.get and
    // setup failures in Media.upload call their handlers synchronously instead.
    private static final Handler handler = new Handler(
            Looper.getMainLooper()
    );
    // Passed as the media type with a String body. OkHttp then sends the content type as given and
    // encodes the string as UTF-8, the charset this type names.
    public static MediaType TYPE_JSON = MediaType.parse(
            "application/json; charset=utf-8"
    );
    // Built once, when API is first initialized. The lambda reads Session.id and Session.key on
    // every request, so a change to Session applies to the next call without rebuilding the
    // client; if both are null the header is the text "null:null".
    public static OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                // header() replaces any value an endpoint set under the same name. Accept-Language
                // carries only the language code, so a device in the en_US locale sends "en".
                okhttp3.Response response = chain.proceed(
                        chain.request().newBuilder()
                                .header("Authorization", Session.id + ":" + Session.key)
                                .header("Accept-Language", Locale.getDefault().getLanguage())
                                .build()
                );
                // A 401 response is never handed to the endpoint. Its body is parsed for the
                // message and thrown as API.Error. Because API.Error extends IOException, OkHttp
                // passes it to the call's onFailure, and the endpoint's Failed handler receives
                // it. If the 401 body is not a readable envelope, Response.from throws its own
                // IOException instead.
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    MainTool.safety(Main::onUnauthorized);
                    throw new API.Error(Response.from(response).message);
                }
                return response;
            })
            .addInterceptor(
                    buildLoggingInterceptor()
            )
            .build();

    // Bodies are logged only when the "mitato5" tag is loggable at DEBUG. Otherwise the level is
    // NONE and nothing is logged, including headers.
    private static HttpLoggingInterceptor buildLoggingInterceptor() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor()
                .setLevel(
                        Log.isLoggable("mitato5", Log.DEBUG)
                                ? HttpLoggingInterceptor.Level.BODY
                                : HttpLoggingInterceptor.Level.NONE
                );
        // This interceptor is added after the auth interceptor, so it sees requests that already
        // carry Authorization and Accept-Language. Only Authorization is masked in the log; the
        // language header and bodies appear when logging is on.
        interceptor.redactHeader("Authorization");
        return interceptor;
    }

    // The body must match the method. OkHttp throws IllegalArgumentException when a GET is given a
    // body or a POST is given none, so pass null for GET and a body for POST. Returns the builder
    // so the caller can still add headers before build().
    public static Request.Builder buildRequest(Method method, String url, RequestBody rb) {
        return new Request.Builder()
                .url(url)
                .method(method.name(), rb);
    }

    // The model is serialized here, when the request is built. Changing the model afterwards does
    // not change a body already made.
    public static RequestBody buildJsonBody(MainModel mainModel) {
        return RequestBody.create(
                mainModel.toJson(),
                TYPE_JSON
        );
    }

    // The copy comes from client.newBuilder(), so it shares the connection pool, dispatcher and
    // interceptors: auth headers and the 401 handling still apply. Only the copy's builder is
    // changed by completion; the shared client keeps its settings.
    private static OkHttpClient withCopyClient(Completion<OkHttpClient.Builder> completion) {
        OkHttpClient.Builder builder = client.newBuilder();
        completion.onComplete(builder);
        return builder.build();
    }

    // enqueue returns at once and runs the call on OkHttp's dispatcher. Returning the same Call
    // gives the caller a handle to cancel it.
    private static Call getCallWithEnqueue(Call call, okhttp3.Callback callback) {
        call.enqueue(callback);
        return call;
    }

    // post always queues the runnable, even when already on the main thread, so the handler runs
    // after the current main-thread work finishes.
    private static void toMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    // Inside API, the name Error means API.Error, not java.lang.Error. An API.Error passes through
    // with its code; any other throwable is wrapped with only its message and code -1. For
    // example, a NullPointerException with no message becomes Error "null" with code -1.
    private static Error getFinalError(Throwable throwable) {
        return throwable instanceof Error
                ? (Error) throwable
                : new Error(throwable);
    }

    // Single-argument callback with no result; withCopyClient uses it to let the caller adjust the
    // builder before the copy is built.
    public interface Completion<T> {
        void onComplete(T t);
    }

    // onHandle may throw. In Callback subclasses the throw is caught in onFinal and delivered to
    // the Failed handler on the main thread, not propagated to OkHttp.
    public interface Success<T> {
        void onHandle(T t) throws Throwable;
    }

    // Receives API.Error only, so a Failed handler can read both the server code and the message.
    // Endpoints accept a null Failed; Callback.onFailure then drops the error.
    public interface Failed {
        void onFailed(Error error);
    }

    // Pairs a handler with the class its value should be decoded into, so the type does not have
    // to be passed separately.
    public interface Convertible<T> extends Success<T> {
        Class<T> getType();
    }

    // Used by buildRequest and by endpoints that call .method(Method.GET.name(), null). PUT and
    // DELETE endpoints call Request.Builder.put and delete directly instead.
    public enum Method {
        POST,
        GET
    }

    // Bridge from OkHttp's worker thread to the main thread. The okhttp3 entry points are final.
    // Subclasses override the overloads that take API.Response and API.Error, which run on the
    // main thread after the body has already been parsed.
    public static class Callback implements okhttp3.Callback {
        private final Failed failed;

        public Callback(Failed failed) {
            this.failed = failed;
        }

        /**
         * From the shown callers, exactly one of response or error is non-null. The catch covers
         * every throw from a subclass's onResponse, including checkSelf errors, decoding problems
         * and exceptions from Success handlers, and reroutes them to onFailure as API.Error.
         */
        private void onFinal(Call call, Response response, Error error) {
            toMainThread(() -> Tool.runSafety(
                    () -> {
                        try {
                            if (response != null) {
                                onResponse(call, response);
                            } else if (error != null) {
                                throw error;
                            } else {
                                // Reached only if both arguments are null; the exception is then
                                // reported through the catch like any other failure.
                                throw new RuntimeException("Local logic error...");
                            }
                        } catch (Throwable throwable) {
                            onFailure(call, getFinalError(throwable));
                        }
                    }
            ));
        }

        /**
         * Default check for endpoints that return no payload: they call super first so an error
         * envelope fails before success is called. Endpoints that decode data call checkSelf,
         * which runs the same check. For example, an envelope with error 2 and message "x" becomes
         * Error("x", 2).
         */
        public void onResponse(Call call, Response response) throws Throwable {
            if (response.error != null) {
                throw new Error(
                        response.message,
                        response.error
                );
            }
        }

        /**
         * Runs on the main thread when called from onFinal. Subclasses that override it replace
         * the forwarding to failed unless they call super.
         */
        public void onFailure(Call call, Error error) {
            if (failed != null) {
                failed.onFailed(error);
            }
        }

        /**
         * Response.from reads and parses the whole body here, on OkHttp's worker thread, so the
         * main thread does no I/O. The HTTP status is not checked apart from the interceptor's 401
         * check. A 500 with a valid envelope still takes the response path, and the outcome
         * depends only on the envelope's error field.
         */
        @Override
        public final void onResponse(Call call, okhttp3.Response response) {
            try {
                onFinal(
                        call,
                        Response.from(response),
                        null
                );
            } catch (Throwable throwable) {
                // A missing or unparseable body lands here and is reported as a failure instead of
                // a response.
                onFinal(call, null, getFinalError(throwable));
            }
        }

        /**
         * Receives network errors, timeouts, cancelled calls and exceptions thrown by
         * interceptors, including the 401 API.Error. getFinalError keeps that error's code.
         */
        @Override
        public final void onFailure(Call call, IOException e) {
            onFinal(call, null, getFinalError(e));
        }
    }

    // Extends IOException so it can be thrown from interceptors and OkHttp callbacks, which only
    // allow IOException.
    public static class Error extends IOException {
        /**
         * Server error code from the envelope. -1 marks errors that did not come from an envelope:
         * message-only and wrapped throwables.
         */
        public Integer error = -1;

        public Error(String message) {
            super(message);
        }

        public Error(String message, Integer error) {
            super(message);
            this.error = error;
        }

        /**
         * Keeps only the message. Objects.toString turns a null message into the text "null", and
         * the throwable is not attached as the cause.
         */
        public Error(Throwable throwable) {
            super(Objects.toString(
                    throwable.getMessage()
            ));
        }

        /**
         * Example: a timeout wrapped by getFinalError prints as Error{error=-1,
         * message='timeout'}.
         */
        @Override
        public String toString() {
            return "Error{" +
                    "error=" + error +
                    ", message='" + super.getMessage() + '\'' +
                    '}';
        }
    }

    // Envelope returned by the JSON endpoints. A null error means success. message is shown with
    // errors, and data is kept as a raw JsonElement until the endpoint decodes it into its own
    // type.
    public static class Response implements Serializable {

        public Integer error;
        public String message;
        public JsonElement data = null;

        /**
         * Reads the body fully into memory as a string, so it suits envelope replies, not file
         * downloads; Media.get does not use it. Both a null body and an envelope that cannot be
         * built end in IOException.
         */
        public static Response from(okhttp3.Response response) throws IOException {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                Response rp = MainTool.Json.toObjectSafety(
                        responseBody.string(),
                        Response.class
                );
                // A null from toObjectSafety is not passed on; it becomes the IOException below,
                // so callers of from() never get null.
                if (rp != null) {
                    return rp;
                } else {
                    throw new IOException(
                            "Can't create inner response!"
                    );
                }
            } else {
                // The message includes the okhttp3 response's text form, so the URL and status
                // show up in the failure.
                throw new IOException(
                        "Response body is null!" + " " + response
                );
            }
        }

        @Override
        public String toString() {
            return "Response{" +
                    "error=" + error +
                    ", message='" + message + '\'' +
                    ", data=" + data +
                    '}';
        }

        /**
         * Decodes data only when the endpoint asks, using the class it passes in. Array targets
         * such as ChatMessage[].class are decoded the same way as single objects.
         */
        public <T> T getData(Class<T> tClass) {
            return MainTool.Json.toObjectSafety(data, tClass);
        }

        /**
         * Returns this so callers can chain getData. A non-null error throws API.Error with the
         * envelope's message and code, and onFinal sends that to the Failed handler.
         */
        public Response checkSelf() throws Error {
            if (error != null) {
                throw new API.Error(
                        message, error
                );
            } else {
                return this;
            }
        }

    }

    // Bundles a request model with its handlers for endpoints that take a single argument. The
    // fields are read directly by those endpoints: req becomes the JSON body, and success and
    // failed receive the outcome.
    public static final class Wrapper<Req extends MainModel, Res> {
        final Req req;
        final Failed failed;
        final Success<Res> success;

        public Wrapper(Req req, Success<Res> success, Failed failed) {
            this.req = req;
            this.failed = failed;
            this.success = success;
        }
    }

    public static class Chat {
        /**
         * The id goes into the query, so id 42 adds ?id=42 to the handler URL. requireNonNull
         * throws NullPointerException on the caller's thread, before any request, if the handler
         * URL cannot be parsed.
         */
        public static void difference(int id, Success<ChatMessage[]> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("chat/difference")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("id", String.valueOf(id));
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    // With a null success the envelope is not checked at all, so a server error
                    // envelope is silently dropped.
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        ChatMessage[].class
                                )
                        );
                    }
                }
            });
        }

        /**
         * Sends the NewMessage as a JSON POST. The server's echo of the stored message is decoded
         * as a ChatMessage.
         */
        public static void send(NewMessage newMessage, Success<ChatMessage> success, Failed failed) {
            String url = Constant.getHandler("chat/sendMessage");
            RequestBody requestBody = RequestBody.create(
                    newMessage.toJson(),
                    TYPE_JSON
            );
            client.newCall(
                    new Request.Builder()
                            .url(url)
                            .post(requestBody)
                            .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        ChatMessage.class
                                )
                        );
                    }
                }
            });
        }

        /**
         * GET with no parameters that returns a ChatMessage array. success is not null-checked: a
         * null handler causes a NullPointerException inside onResponse, which onFinal turns into a
         * Failed call.
         */
        public static void synchronization(Success<ChatMessage[]> success, Failed failed) {
            String url = Constant.getHandler("chat/synchronization");
            client.newCall(
                    new Request.Builder()
                            .url(url)
                            .get()
                            .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    ChatMessage[].class
                            )
                    );
                }
            });
        }

    }

    public static class Trip {

        /**
         * trip must be non-null because toString is called on it before the request. The change is
         * made through a GET, and success receives null because no data is decoded.
         */
        public static void hide(Integer trip, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("trip/hide")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("trip", trip.toString());
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    // super rejects an error envelope first. Without it, a server-side failure
                    // would reach success as if it had worked.
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        /**
         * Posts the NewTripRequest as JSON and decodes the created trip from data.
         */
        public static void create(NewTripRequest newTripRequest, Success<TripDto> success, Failed failed) {
            String url = Constant.getHandler("trip/create");
            RequestBody requestBody = RequestBody.create(
                    newTripRequest.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        TripDto.class
                                )
                        );
                    }
                }
            });
        }

        /**
         * data is decoded as a Float. An envelope whose data is 12.5 gives 12.5f to success.
         */
        public static void averagePrice(AveragePrice averagePrice, Success<Float> success, Failed failed) {
            String url = Constant.getHandler("trip/averagePrice");
            RequestBody requestBody = RequestBody.create(
                    averagePrice.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        Float.class
                                )
                        );
                    }
                }
            });
        }

        /**
         * The handler is called with null; super first rejects an envelope that carries an error.
         */
        public static void statusOfParticipant(OutputStatusOfParticipant osp, Success<Object> success, Failed failed) {
            // Sent as a PUT with the OutputStatusOfParticipant serialized by its own toJson.
            String url = Constant.getHandler("trip/statusOfParticipant");
            RequestBody requestBody = RequestBody.create(
                    osp.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .put(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        public static class Customer {

            /**
             * PUT of the NewPrice JSON. Like the other no-payload calls, success gets null only
             * after super has accepted the envelope.
             */
            public static void changePrice(NewPrice newPrice, Success<Object> success, Failed failed) {
                String url = Constant.getHandler("trip/customer/changePrice");
                RequestBody requestBody = RequestBody.create(
                        newPrice.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(
                                    null
                            );
                        }
                    }
                });
            }

            /**
             * The body is built by hand, not with np.toJson(). The departure and arrival points
             * are flattened into separate lat, lon and text keys for each end. np.departure and
             * np.arrival must be non-null, or the NullPointerException is thrown on the caller's
             * thread before the request.
             */
            public static void addLikeParticipant(
                    NewParticipantDto np,
                    Success<TripDto.Participant.Customer> success,
                    Failed failed
            ) {
                String url = Constant.getHandler("trip/customer/addLikeParticipant");
                // The double-brace initializer creates an anonymous HashMap subclass. Copying it
                // into a new HashMap means the serializer receives a plain HashMap, not that
                // subclass.
                RequestBody requestBody = RequestBody.create(
                        MainTool.Json.toString(
                                new HashMap<>(
                                        new HashMap<String, Object>(
                                        ) {{
                                            put("trip", np.trip);
                                            put("price", np.price);
                                            put("comment", np.comment);
                                            put("lat_from", np.departure.latitude);
                                            put("lon_from", np.departure.longitude);
                                            put("text_from", np.departure.text);
                                            put("lat_to", np.arrival.latitude);
                                            put("lon_to", np.arrival.longitude);
                                            put("text_to", np.arrival.text);
                                        }}
                                )
                        ), TYPE_JSON
                );
                // Sent as PUT. The reply's data is decoded as the customer participant record that
                // was created.
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            TripDto.Participant.Customer.class
                                    )
                            );
                        }
                    }
                });
            }

            /**
             * The reply's data is decoded into the same ActionDriverBet type that was sent.
             */
            public static void actionDriverBet(ActionDriverBet adb, Success<ActionDriverBet> success, Failed failed) {
                String url = Constant.getHandler("trip/customer/actionDriverBet");
                RequestBody requestBody = RequestBody.create(
                        adb.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            ActionDriverBet.class
                                    )
                            );
                        }
                    }
                });
            }
        }

        public static class Driver {

            /**
             * Form-encoded PUT, not JSON, with the keys tripId and price. Float.toString formats
             * the price, so 150f is sent as "150.0". A null trip or price throws
             * NullPointerException on the caller's thread.
             */
            public static void addBet(Integer trip, Float price, Success<TripDto.Participant.Driver> success, Failed failed) {
                String url = Constant.getHandler("trip/driver/addBet");
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("tripId", trip.toString());
                builder.add("price", price.toString());
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(builder.build())
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            TripDto.Participant.Driver.class
                                    )
                            );
                        }
                    }
                });
            }

            /**
             * PUT of the NewStatusOfTrip JSON. success receives null once super has accepted the
             * envelope.
             */
            public static void statusOfTrip(NewStatusOfTrip nsot, Success<Object> success, Failed failed) {
                String url = Constant.getHandler("trip/driver/statusOfTrip");
                RequestBody requestBody = RequestBody.create(
                        nsot.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(
                                    null
                            );
                        }
                    }
                });
            }

            /**
             * POST through buildRequest and buildJsonBody, with the body taken from wrapper.req.
             * wrapper.success is called without a null check, so it must be set; data is decoded
             * as Boolean.
             */
            public static void beepToCustomer(Wrapper<BeepToCustomer, Boolean> wrapper) {
                String url = Constant.getHandler("trip/driver/beepToCustomer");
                client.newCall(buildRequest(
                        Method.POST,
                        url,
                        buildJsonBody(wrapper.req)
                ).build()).enqueue(new Callback(wrapper.failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        wrapper.success.onHandle(
                                response.checkSelf().getData(
                                        Boolean.class
                                )
                        );
                    }
                });
            }

        }

    }

    public static class LocationNew {

        /**
         * Same Wrapper pattern as beepToCustomer: a POST of wrapper.req as JSON, with the
         * SearchLocation array handed to wrapper.success, which must be non-null.
         */
        public static void findByTextWithCenterFocus(Wrapper<FindByTextWithCenterFocus, SearchLocation[]> wrapper) {
            String url = Constant.getHandler("location/findByTextWithCenterFocus");
            client.newCall(buildRequest(
                    Method.POST,
                    url,
                    buildJsonBody(wrapper.req)
            ).build()).enqueue(new Callback(wrapper.failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    wrapper.success.onHandle(
                            response.checkSelf().getData(
                                    SearchLocation[].class
                            )
                    );
                }
            });
        }

    }

    public static class User {

        public static class Blacklist {

            /**
             * GET with the user id as userId. data is decoded into the blacklist record for that
             * user.
             */
            public static void checkInBlacklist(Integer user, Success<UserDto.Blacklist> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/checkInBlacklist")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("userId", user.toString());
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            UserDto.Blacklist.class
                                    )
                            );
                        }
                    }
                });
            }

            /**
             * Form POST with userId and reason. FormBody.Builder.add throws NullPointerException
             * for a null value, so reason must be set. success is not null-checked, unlike most
             * calls in this group.
             */
            public static void addInBlacklist(Integer user, String reason, Success<Object> success, Failed failed) {
                String url = Constant.getHandler("user/addInBlacklist");
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("userId", user.toString());
                builder.add("reason", reason);
                client.newCall(new Request.Builder()
                        .url(url)
                        .post(builder.build())
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        success.onHandle(null);
                    }
                });
            }

            /**
             * Removal goes through a GET with userId in the query, and success receives null after
             * the envelope check.
             */
            public static void removeFromBlacklist(Integer user, Success<Object> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/removeFromBlacklist")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("userId", user.toString());
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        success.onHandle(null);
                    }
                });
            }
        }

        public static class DriverData {

            /**
             * Same user/driverData path as get, told apart by the method: PUT sends the data and
             * receives the stored version back.
             */
            public static void put(OutputDriverDataDto odd, Success<UserDto.DriverData> success, Failed failed) {
                String url = Constant.getHandler("user/driverData");
                RequestBody requestBody = RequestBody.create(
                        odd.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            UserDto.DriverData.class
                                    )
                            );
                        }
                    }
                });
            }

            /**
             * GET on the same path. success must be non-null because it is called without a check.
             */
            public static void get(Success<UserDto.DriverData> success, Failed failed) {
                String url = Constant.getHandler("user/driverData");
                client.newCall(new Request.Builder()
                        .url(url)
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        success.onHandle(
                                response.checkSelf().getData(
                                        UserDto.DriverData.class
                                )
                        );
                    }
                });
            }

        }

        public static class Field {

            /**
             * PUT of the EditField JSON. No payload is decoded, so success gets null.
             */
            public static void editField(EditField editField, Success<Object> success, Failed failed) {
                String url = Constant.getHandler("user/field");
                RequestBody requestBody = RequestBody.create(
                        editField.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(
                                    null
                            );
                        }
                    }
                });
            }
        }

        public static class Interest {

            /**
             * Adds an interest with a GET, passing the text as the value parameter. HttpUrl
             * percent-encodes it, so "rock music" is sent as value=rock%20music.
             */
            public static void addInterest(String interest, Success<UserDto.Interest> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/interest")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("value", interest);
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            UserDto.Interest.class
                                    )
                            );
                        }
                    }
                });
            }

            /**
             * DELETE on the same user/interest path that addInterest uses with GET. The id
             * parameter selects which interest to remove.
             */
            public static void deleteInterest(Integer interest, Success<Object> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/interest")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("id", interest.toString());
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .delete()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(
                                    null
                            );
                        }
                    }
                });
            }
        }

        public static class Network {

            /**
             * PUT of the EditNetwork JSON. success receives null after super accepts the envelope.
             */
            public static void editNetwork(EditNetwork editNetwork, Success<Object> success, Failed failed) {
                String url = Constant.getHandler("user/network");
                RequestBody requestBody = RequestBody.create(
                        editNetwork.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .put(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(
                                    null
                            );
                        }
                    }
                });
            }
        }

        public static class Photo {

            /**
             * DELETE on user/photo with photoId. The same path with GET is used by put below.
             */
            public static void delete(Integer photo, Success<Object> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/photo")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("photoId", photo.toString());
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .delete()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(null);
                        }
                    }
                });
            }

            /**
             * Sends a GET with the file name as the file query parameter. The photo record in data
             * is decoded as UserDto.Photo.
             */
            public static void put(String file, Success<UserDto.Photo> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/photo")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("file", file);
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            UserDto.Photo.class
                                    )
                            );
                        }
                    }
                });
            }
        }

        public static class Security {

            /**
             * DELETE on user/securityTrip with contactId. add and get use the same path with POST
             * and GET.
             */
            public static void delete(Integer contact, Success<Object> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/securityTrip")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("contactId", contact.toString());
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .delete()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        super.onResponse(call, response);
                        if (success != null) {
                            success.onHandle(
                                    null
                            );
                        }
                    }
                });
            }

            /**
             * POST of the NewSecurityContact JSON. The stored contact comes back in data.
             */
            public static void add(NewSecurityContact nsc, Success<UserDto.SecurityTrip> success, Failed failed) {
                String url = Constant.getHandler("user/securityTrip");
                RequestBody requestBody = RequestBody.create(
                        nsc.toJson(),
                        TYPE_JSON
                );
                client.newCall(new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        if (success != null) {
                            success.onHandle(
                                    response.checkSelf().getData(
                                            UserDto.SecurityTrip.class
                                    )
                            );
                        }
                    }
                });
            }

            /**
             * GET returning every security contact as an array. success must be non-null.
             */
            public static void get(Success<UserDto.SecurityTrip[]> success, Failed failed) {
                String url = Constant.getHandler("user/securityTrip");
                client.newCall(new Request.Builder()
                        .url(url)
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        success.onHandle(
                                response.checkSelf().getData(
                                        UserDto.SecurityTrip[].class
                                )
                        );
                    }
                });
            }
        }

        public static class Vote {

            /**
             * Both user and role go into the query. A null role is passed to addQueryParameter as
             * null, while a null user throws in toString before the request.
             */
            public static void get(Integer user, String role, Success<UserDto.Vote[]> success, Failed failed) {
                HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                        HttpUrl.parse(
                                Constant.getHandler("user/votes")
                        )
                ).newBuilder();
                urlBuilder.addQueryParameter("user", user.toString());
                urlBuilder.addQueryParameter("role", role);
                client.newCall(new Request.Builder()
                        .url(urlBuilder.build())
                        .get()
                        .build()
                ).enqueue(new Callback(failed) {
                    @Override
                    public void onResponse(Call call, API.Response response) throws Throwable {
                        success.onHandle(
                                response.checkSelf().getData(
                                        UserDto.Vote[].class
                                )
                        );
                    }
                });
            }

        }

        /**
         * staticFlag is sent as sf with the text "true" or "false". The request is a GET built
         * through method() with a null body, which OkHttp requires for GET.
         */
        public static void get(int id, boolean staticFlag, Success<UserDto> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("user/get")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("id", String.valueOf(id));
            urlBuilder.addQueryParameter("sf", String.valueOf(staticFlag));
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .method(Method.GET.name(), null)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    UserDto.class
                            )
                    );
                }
            });
        }

        /**
         * currency must be non-null for toString. The change is sent as a GET, and success
         * receives null.
         */
        public static void changeCurrency(Integer currency, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("user/changeCurrency")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("currency", currency.toString());
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .method(Method.GET.name(), null)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        /**
         * POST of the NewVote JSON. The stored vote is decoded from data.
         */
        public static void addVote(NewVote newVote, Success<UserDto.Vote> success, Failed failed) {
            String url = Constant.getHandler("user/addVote");
            RequestBody requestBody = RequestBody.create(
                    newVote.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        UserDto.Vote.class
                                )
                        );
                    }
                }
            });
        }

        /**
         * String.valueOf turns the Boolean into "true" or "false", or into "null" when state is
         * null, so the request is still sent.
         */
        public static void changeVisibleContact(String type, Boolean state, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("user/changeVisibleContact")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("type", type);
            urlBuilder.addQueryParameter("state", String.valueOf(state));
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        /**
         * Without requireNonNull, an unparseable handler URL throws NullPointerException at
         * newBuilder, on the caller's thread. success is called without a null check.
         */
        public static void changeName(String name, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(
                    Constant.getHandler("user/changeName")
            ).newBuilder();
            urlBuilder.addQueryParameter("name", name);
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    success.onHandle(
                            null
                    );
                }
            });
        }

        /**
         * Although success is typed for UserDto, it receives null: data is never decoded here, and
         * super only checks the envelope.
         */
        public static void changeAvatar(String fileName, Success<UserDto> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("user/changeAvatar")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("fileName", fileName);
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });

        }

        /**
         * GET with the role in the query. An error envelope stops the call in super before success
         * sees null.
         */
        public static void changeRole(String role, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(
                    Constant.getHandler("user/changeRole")
            ).newBuilder();
            urlBuilder.addQueryParameter("role", role);
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .method(Method.GET.name(), null)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        /**
         * The platform parameter is fixed to "android", next to the supplied token. success
         * receives null after the envelope check.
         */
        public static void token(String token, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("user/token")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("platform", "android");
            urlBuilder.addQueryParameter("token", token);
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

    }

    public static class Info {

        /**
         * GET with no parameters. The currency list is decoded from data, and success must be
         * non-null.
         */
        public static void getAllCurrencies(Success<CurrencyDto[]> success, Failed failed) {
            String url = Constant.getHandler("info/getAllCurrencies");
            client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    CurrencyDto[].class
                            )
                    );
                }
            });
        }

        /**
         * The platform query is part of the string passed to Constant.getHandler, not added with
         * HttpUrl, so it is not encoded separately.
         */
        public static void firstQuery(Success<FirstQuery> success, Failed failed) {
            String url = Constant.getHandler("info/firstQuery?platform=android");
            client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    FirstQuery.class
                            )
                    );
                }
            });
        }

        /**
         * Same pattern as getAllCurrencies, decoding a CountryDto array.
         */
        public static void getAllCountries(Success<CountryDto[]> success, Failed failed) {
            String url = Constant.getHandler("info/getAllCountries");
            client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    CountryDto[].class
                            )
                    );
                }
            });
        }

        /**
         * Each key is added only when its argument is non-null, and position is nested as lat and
         * lon. For example, text "Lisbon" with a null position gives a body with only the text
         * key; both null gives an empty object.
         */
        public static void findLocation(String text, Location position, Success<SearchLocation[]> success, Failed failed) {
            String url = Constant.getHandler("info/findLocation");
            Map<?, ?> data = new HashMap<>(
                    new HashMap<String, Object>(
                    ) {{
                        if (position != null) {
                            put(
                                    "position",
                                    new HashMap<>(
                                            new HashMap<String, Object>(
                                            ) {{
                                                put("lat", position.getLatitude());
                                                put("lon", position.getLongitude());
                                            }}
                                    )
                            );
                        }
                        if (text != null) {
                            put("text", text);
                        }
                    }}
            );
            // The map is serialized twice: once for this debug log line and once for the request
            // body below.
            Log.d("mitato5", MainTool.Json.toString(data));
            RequestBody requestBody = RequestBody.create(
                    MainTool.Json.toString(data),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    SearchLocation[].class
                            )
                    );
                }
            });
        }
    }

    public static class Vehicle {
        /**
         * POST of the MutableVehicle JSON. The created vehicle comes back in data.
         */
        public static void create(MutableVehicle vehicle, Success<UserDto.Vehicle> success, Failed failed) {
            String url = Constant.getHandler("vehicle/create");
            RequestBody requestBody = RequestBody.create(
                    vehicle.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        UserDto.Vehicle.class
                                )
                        );
                    }
                }
            });
        }

        /**
         * Accepts any MainModel and sends its toJson as a PUT body. The updated vehicle is decoded
         * from data.
         */
        public static void change(MainModel vehicle, Success<UserDto.Vehicle> success, Failed failed) {
            String url = Constant.getHandler("vehicle/change");
            RequestBody requestBody = RequestBody.create(
                    vehicle.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .put(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    if (success != null) {
                        success.onHandle(
                                response.checkSelf().getData(
                                        UserDto.Vehicle.class
                                )
                        );
                    }
                }
            });
        }

        /**
         * GET returning the vehicle list. success must be non-null.
         */
        public static void list(Success<UserDto.Vehicle[]> success, Failed failed) {
            String url = Constant.getHandler("vehicle/list");
            client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    UserDto.Vehicle[].class
                            )
                    );
                }
            });
        }

        /**
         * DELETE with the vehicle id in the query. success receives null.
         */
        public static void delete(Integer vehicle, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("vehicle/delete")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("vehicle", vehicle.toString());
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .delete()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        /**
         * Marks a vehicle through a GET with the vehicle id. success gets null after super accepts
         * the envelope.
         */
        public static void main(Integer vehicle, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("vehicle/main")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("vehicle", vehicle.toString());
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    if (success != null) {
                        success.onHandle(
                                null
                        );
                    }
                }
            });
        }

        /**
         * data is handed over as a raw JsonElement, so the caller decides how to read the search
         * result.
         */
        public static void find(FindRootVehicle findRootVehicle, Success<JsonElement> success, Failed failed) {
            String url = Constant.getHandler("vehicle/find");
            RequestBody requestBody = RequestBody.create(
                    findRootVehicle.toJson(),
                    TYPE_JSON
            );
            client.newCall(new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    JsonElement.class
                            )
                    );
                }
            });
        }
    }

    public static class Auth {

        /**
         * code must be non-null for toString. The URL is parsed without requireNonNull, and
         * success is called without a null check.
         */
        public static void exchange(String login, Integer code, Success<Object> success, Failed failed) {
            HttpUrl.Builder urlBuilder = HttpUrl.parse(
                    Constant.getHandler("auth/exchange")
            ).newBuilder();
            urlBuilder.addQueryParameter("login", login);
            urlBuilder.addQueryParameter("code", code.toString());
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .method(Method.GET.name(), null)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    success.onHandle(
                            null
                    );
                }
            });
        }

        /**
         * DELETE with no parameters. super rejects an error envelope before success, which must be
         * non-null, receives null.
         */
        public static void logout(Success<Object> success, Failed failed) {
            String url = Constant.getHandler("auth/logout");
            client.newCall(new Request.Builder()
                    .url(url)
                    .delete()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    super.onResponse(call, response);
                    success.onHandle(
                            null
                    );
                }
            });
        }

        /**
         * code is optional. When it is null, addQueryParameter gets a null value and the query
         * carries code with no value.
         */
        public static void request(String login, Integer code, Success<AuthResult> success, Failed failed) {
            HttpUrl.Builder urlBuilder = Objects.requireNonNull(
                    HttpUrl.parse(
                            Constant.getHandler("auth/request")
                    )
            ).newBuilder();
            urlBuilder.addQueryParameter("login", login);
            urlBuilder.addQueryParameter("code", code != null ? code.toString() : null);
            client.newCall(new Request.Builder()
                    .url(urlBuilder.build())
                    .method(Method.GET.name(), null)
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    AuthResult result = response.checkSelf().getData(
                            AuthResult.class
                    );
                    // A code was sent but no AuthResult came back. The thrown Error goes through
                    // onFinal to failed. Without a code, a null result is passed to success as is.
                    if (code != null && result == null) {
                        throw new Error(
                                "Invalid logic!"
                        );
                    }
                    success.onHandle(
                            result
                    );
                }
            });
        }

    }

    public static class Radio {

        /**
         * GET returning the radio list as a RadioDto array. success must be non-null.
         */
        public static void get(Success<RadioDto[]> success, API.Failed failed) {
            String url = Constant.getHandler("radio/get");
            client.newCall(new Request.Builder()
                    .url(url)
                    .get()
                    .build()
            ).enqueue(new Callback(failed) {
                @Override
                public void onResponse(Call call, API.Response response) throws Throwable {
                    success.onHandle(
                            response.checkSelf().getData(
                                    RadioDto[].class
                            )
                    );
                }
            });
        }

    }

    public static class Media {

        /**
         * The cache path is cacheDir/type/name. The cache flag only affects the download URL, so
         * an existing file is reused whatever its value. On a hit, success runs synchronously on
         * the caller's thread; on a miss it runs later on the main thread.
         */
        public static void get(Context context, String type, boolean cache, String name, Success<File> success, Failed failed) {
            File dirFile = new File(
                    context.getCacheDir(),
                    type
            );
            File resultFile = new File(
                    dirFile,
                    name
            );
            if (resultFile.exists()) {
                try {
                    // A throw from the handler on the cache-hit path is reported to failed, still
                    // on the caller's thread.
                    success.onHandle(resultFile);
                } catch (Throwable throwable) {
                    if (failed != null) {
                        failed.onFailed(
                                getFinalError(throwable)
                        );
                    }
                }
            } else {
                // Only reached on a cache miss. The URL is built from the same type and name that
                // give the local path.
                String url = Constant.getDownloadingURL(
                        type,
                        cache,
                        name,
                        true
                );

                // A plain okhttp3.Callback is used because the body is the file itself, not an
                // envelope, so API.Callback's parsing does not apply. The shared client's
                // interceptors still run, including the 401 handling.
                client.newCall(
                        new Request.Builder()
                                .url(url)
                                .get()
                                .build()
                ).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // mkdir creates only the last directory level. If a plain file already
                            // holds that name, mkdir fails and the IOException below is thrown.
                            if (!dirFile.exists() || !dirFile.isDirectory()) {
                                if (!dirFile.mkdir()) {
                                    throw new IOException(
                                            "Can't create cache directory!"
                                    );
                                }
                            }
                            BufferedSource source = Objects.requireNonNull(
                                    response.body()
                            ).source();
                            // The body is written to a file of its own, which takes the cache
                            // name only once complete, so an interrupted or concurrent download
                            // is never taken for a cache hit.
                            File partFile = File.createTempFile("part", null, dirFile);
                            // writeAll streams the body to disk on the OkHttp worker thread,
                            // without loading the whole file into memory. The sink is closed
                            // either way; a failed download or rename leaves no file behind.
                            try {
                                try (BufferedSink sink = Okio.buffer(
                                        Okio.sink(
                                                partFile
                                        )
                                )) {
                                    sink.writeAll(source);
                                }
                                // The part file is created inside dirFile, so the rename stays
                                // within one directory. resultFile appears only once the download
                                // is complete.
                                if (!partFile.renameTo(resultFile)) {
                                    throw new IOException(
                                            "Can't save the file!"
                                    );
                                }
                            } catch (IOException e) {
                                // Removes the partial file, closes the response, and reports
                                // through this callback's onFailure, which posts to the main
                                // thread.
                                partFile.delete();
                                response.close();
                                this.onFailure(call, e);
                                return;
                            }
                            // Reached only after the rename succeeded. The handler runs on the
                            // main thread, and its throws go to failed.
                            toMainThread(() -> {
                                try {
                                    success.onHandle(resultFile);
                                } catch (Throwable throwable) {
                                    if (failed != null) {
                                        failed.onFailed(
                                                getFinalError(throwable)
                                        );
                                    }
                                }
                            });
                        } else {
                            // Closing the unsuccessful response releases the connection before the
                            // failure is posted.
                            response.close();
                            this.onFailure(call,
                                    new IOException(
                                            "Can't get file from the server!"
                                    )
                            );
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Both network failures and the failures raised in onResponse above end
                        // here and reach failed on the main thread.
                        toMainThread(() -> {
                            if (failed != null) {
                                failed.onFailed(
                                        getFinalError(e)
                                );
                            }
                        });
                    }
                });
            }
        }

        /**
         * Returns the enqueued Call so the caller can cancel a long upload. It returns null when
         * setup fails before enqueueing.
         */
        public static Call upload(String title, InputStreamRequestBody file, Success<FileDto> success, Failed failed) {
            try {
                // title fills the path segment, so "photo" gives media/photo/upload.
                String url = Constant.getHandler(
                        String.format(
                                Locale.getDefault(),
                                "media/%s/upload",
                                title
                        )
                );
                // The multipart part is named "file". Its file name and content come from the InputStreamRequestBody
                // argument.
                RequestBody requestBody = new MultipartBody.Builder()
                        .addFormDataPart("file", file.getName(), file)
                        .build();
                return getCallWithEnqueue(
                        withCopyClient(
                                builder -> {
                                    // These hour-long timeouts apply only to this copied client,
                                    // so large uploads are not cut off while other requests keep
                                    // the shared client's timeouts.
                                    builder.readTimeout(1, TimeUnit.HOURS);
                                    builder.writeTimeout(1, TimeUnit.HOURS);
                                    builder.connectTimeout(1, TimeUnit.HOURS);
                                }
                        ).newCall(
                                new Request.Builder()
                                        .url(url)
                                        .post(requestBody)
                                        .build()
                        ), new Callback(failed) {
                            @Override
                            public void onResponse(Call call, API.Response response) throws Throwable {
                                if (success != null) {
                                    success.onHandle(
                                            response.checkSelf().getData(
                                                    FileDto.class
                                            )
                                    );
                                }
                            }
                        }
                );
            } catch (Throwable throwable) {
                // Setup failures are reported synchronously on the caller's thread, not posted to
                // the main thread, and the method then returns null.
                if (failed != null) {
                    failed.onFailed(
                            getFinalError(throwable)
                    );
                }
                return null;
            }
        }
    }

}
