/*
 * Checks that ResponseErrorHandlerImpl turns a thrown error into a synthetic Retrofit error
 * response with code 600 and a JSON body holding a single message field. Connection-refused and
 * unknown-host errors give the no_internet text, other errors give their message, and errors
 * without a message give their toString.
 */
package com.galvivik.pro.util;

import android.app.Application;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.galvivik.pro.R;
import com.google.gson.Gson;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResponseErrorHandlerImplTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ResponseErrorHandlerImpl handler = new ResponseErrorHandlerImpl(new Gson(), ctx);

    /** Asserts a synthetic 600 error whose JSON body is {"message": message}. */
    private void assertError600(String message, Throwable error) throws IOException {
        Response<Object> response = handler.toResponseError(error);
        assertEquals(600, response.code());
        // The message is spliced into the JSON unescaped, so only messages without quotes or
        // backslashes can be checked this way.
        assertEquals("{\"message\":\"" + message + "\"}", response.errorBody().string());
    }

    @Test
    public void connectionAndDnsFailuresGiveTheNoInternetText() throws IOException {
        String noInternet = ctx.getString(R.string.no_internet);
        // The resource text is pinned as well, so a change to the string fails here.
        assertEquals("No internet connection", noInternet);
        assertError600(noInternet, new ConnectException("refused"));
        assertError600(noInternet, new UnknownHostException("host"));
    }

    @Test
    public void otherErrorsGiveTheirMessage() throws IOException {
        assertError600("timeout", new IOException("timeout"));
    }

    @Test
    public void errorsWithoutMessageGiveTheirToString() throws IOException {
        // A no-argument IllegalStateException has a null message, and Throwable.toString then
        // gives the bare class name.
        assertError600("java.lang.IllegalStateException", new IllegalStateException());
    }
}
