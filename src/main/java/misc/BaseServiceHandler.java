package misc;

import PelteVex.Models.BaseResult;
import PelteVex.Service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import definitions.ServerSettingHandler;
import definitions.UserProfileHandler;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport shared by the server handlers. The newer API (PelteVex) is a set of JSON POSTs under
 * the ServerInfo "api_url", answered with {"errorCode", "errorMessage", "response"}; the legacy
 * API is a GET on web_server_url + postfix_url answered with a JSON object. Requests run on a
 * background thread and every listener is called on the main thread.
 */
public class BaseServiceHandler {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Application context for the handlers whose callers pass none (the legacy messages and
     * favourites handlers). It is kept by every sharedInstance(Context) and by
     * Service.isNewAPIAvailable, which the callers ask before each legacy request.
     */
    protected static Context context;

    public static void setContext(Context ctx) {
        if (ctx != null) context = ctx.getApplicationContext();
    }

    /**
     * Result of a request. statusCode is the HTTP status and errorCode the server's own error
     * code, so 200 and 0 mean success. onFailure is called instead when no answer could be read.
     */
    public static abstract class OnResultReadyListener<T> {
        public abstract void onResultReady(T result, int statusCode, int errorCode);

        public boolean onFailure(String request, String error, int statusCode) {
            Log.w("IQTaxi", "Request " + request + " failed (" + statusCode + "): " + error);
            return false;
        }
    }

    /**
     * Result of a legacy request that answers with a list.
     */
    public static abstract class OnResultsReadyListener<T> {
        public abstract void onResultsReady(T[] results);

        public boolean onFailure(String description, String error) {
            Log.w("IQTaxi", description + " failed: " + error);
            return false;
        }
    }

    /**
     * Callback of a legacy request: the answer parsed as a JSON object, or an error text.
     */
    public interface JsonListener {
        void onJson(JSONObject json);

        void onError(String error);
    }

    protected static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * POSTs request as JSON to api_url + path and hands the "response" member of the answer,
     * parsed as resultClass, to the listener.
     */
    public static <T> void post(final Context ctx, final String path, final Object request, final Class<? extends BaseResult> resultClass, final OnResultReadyListener<T> listener) {
        setContext(ctx);
        final String url = ServerSettingHandler.api_url(context) + path;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = execute(url, request == null ? "{}" : new Gson().toJson(request), false);
                    final int code = response.code();
                    final String text = response.body().string();
                    if (code != 200) {
                        failure(listener, path, text, code);
                        return;
                    }
                    final BaseResult result = gsonFor(resultClass).fromJson(text, resultClass);
                    runOnMain(new Runnable() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {
                            listener.onResultReady((T) result.getResponse(), code, result.getErrorCode());
                        }
                    });
                } catch (Exception e) {
                    failure(listener, path, String.valueOf(e.getMessage()), -1);
                }
            }
        });
    }

    private static void failure(final OnResultReadyListener<?> listener, final String path, final String error, final int code) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(path, error, code);
            }
        });
    }

    /**
     * Sends a request with the access token of the new API. The token is asked for with the
     * user's login token when there is none yet, and asked for again once if the server no
     * longer knows it.
     */
    private static Response execute(String url, String body, boolean retried) throws IOException, JSONException {
        if (Service.Access_Token == null) {
            JSONObject login = new JSONObject().put("token", UserProfileHandler.token(context));
            Response tokenResponse = client.newCall(new Request.Builder().url(ServerSettingHandler.api_url(context) + "Token")
                    .post(RequestBody.create(JSON, login.toString())).build()).execute();
            Service.Access_Token = new JSONObject(tokenResponse.body().string()).getJSONObject("response").getString("accessToken");
        }
        Response response = client.newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + Service.Access_Token)
                .post(RequestBody.create(JSON, body)).build()).execute();
        if (response.code() == 401 && !retried) {
            response.close();
            Service.Access_Token = null;
            return execute(url, body, true);
        }
        return response;
    }

    /**
     * Gson that builds the results' inner (non-static) classes through their enclosing class, so
     * the defaults in their field declarations survive fields that the answer leaves out.
     */
    static Gson gsonFor(final Class<?> outer) {
        GsonBuilder builder = new GsonBuilder();
        for (final Class<?> inner : outer.getDeclaredClasses()) {
            if (Modifier.isStatic(inner.getModifiers()) || inner.isInterface()) continue;
            builder.registerTypeAdapter(inner, new InstanceCreator<Object>() {
                @Override
                public Object createInstance(Type type) {
                    try {
                        Constructor<?> constructor = inner.getDeclaredConstructor(outer);
                        constructor.setAccessible(true);
                        return constructor.newInstance(outer.getDeclaredConstructor().newInstance());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * Legacy request: GET web_server_url + postfix_url + params, where params starts with "?".
     */
    public static void getLegacy(Context ctx, String params, JsonListener listener) {
        setContext(ctx);
        get(ServerSettingHandler.web_server_url(context) + ServerSettingHandler.postfix_url(context) + params, listener);
    }

    public static void get(final String url, final JsonListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    String text = response.body().string();
                    if (!response.isSuccessful())
                        throw new IOException("HTTP " + response.code() + " " + text);
                    final JSONObject json = new JSONObject(text);
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onJson(json);
                        }
                    });
                } catch (final Exception e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }
}
