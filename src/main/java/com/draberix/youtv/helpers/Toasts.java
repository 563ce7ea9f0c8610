/*
 * Shows toast messages for server errors, network errors and plain text. A server error's body is
 * parsed with the app's Retrofit converter, and its message is shown when parsing succeeds.
 */
package com.draberix.youtv.helpers;

import android.content.Context;
import android.widget.Toast;

import com.draberix.youtv.App;
import com.draberix.youtv.R;
import com.draberix.youtv.models.Error;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class Toasts {
    public static void showServerError(Context context, Response<?> response) {
        App app = (App) context.getApplicationContext();
        // The context's application must be App, or this cast throws before any toast is shown.
        Converter<ResponseBody, Error.Collection> converter = app.getRetrofit().responseBodyConverter(Error.Collection.class, new Annotation[0]);

        try {
            // Any failure here, whether a missing or unparsable body or a null message, falls to
            // the generic server error text.
            Error.Collection error = converter.convert(response.errorBody());
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.server_error_message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showNetworkError(Context context){
        // Network errors use a short toast, while the other two methods use long ones.
        Toast.makeText(context, R.string.network_error_message, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
