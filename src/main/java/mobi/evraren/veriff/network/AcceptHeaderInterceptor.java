/*
 * An OkHttp interceptor that copies each request with its Accept header set, replacing any earlier
 * value, and passes the copy down the chain.
 */
package mobi.evraren.veriff.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Asks every request's reply in JSON.
 */
public class AcceptHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build());
    }
}
