/*
 * Base HTTP response handler that runs init from its constructor and turns each successful
 * MitatoAPI response into a Response. A 401 status triggers onExit before onFinal runs. Anything
 * thrown in that path, including the exception onFinal raises for an error code, ends in
 * onFailed(Exception), which logs it.
 */
package com.mitato.vamos.tool;

import android.util.Log;

import com.mitato.vamos.MitatoAPI;

import java.net.HttpURLConnection;

public class Handler extends MitatoAPI.Handler.OUT {

    public Handler() {
        init();
    }

    public boolean errorHandled = false;

    @Override
    protected void onSuccess(MitatoAPI.Response response) {
        try {
            if (response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                onExit();
            onFinal(new Response(response));
        }
        catch (Exception e) {
            onFailed(e);
        }
    }

    public void onFinal (Response response) {
        Integer code;
        if (( code = response.getError() ) != null) {
            errorHandled = false;
            onFailed(code);
            // onFailed(int) runs before this throw, and onSuccess then catches the exception and
            // logs it.
            throw new RuntimeException(response.getMessage());
        }
    }

    @Override
    protected void onFailed(Exception e) {
        Log.e(this.getClass().getSimpleName(), e.toString());
    }

    protected static void onExit () { }

    protected Handler getHandler () {
        return this;
    }

    // Error codes
    protected void onFailed (int code) { }

    public void init () {

    }

}
