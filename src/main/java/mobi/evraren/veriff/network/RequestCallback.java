package mobi.evraren.veriff.network;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Splits a Retrofit result three ways: a successful HTTP reply, any other reply or error (an
 * unsuccessful reply arrives as an {@link HttpException} that holds it), and a network failure.
 */
public abstract class RequestCallback<T> implements Callback<T> {

    public abstract void onSuccess(Call<T> call, Response<T> response);

    public abstract void onFail(Call<T> call, Throwable t);

    public abstract void onNetworkFail(Call<T> call, Throwable t);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A code from 200 to 299 counts as success. Any other code, for example 404, reaches
        // onFail wrapped in an HttpException.
        if (response.isSuccessful()) {
            onSuccess(call, response);
        } else {
            onFail(call, new HttpException(response));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Every IOException counts as a network failure. Other throwables go to onFail.
        if (t instanceof IOException) {
            onNetworkFail(call, t);
        } else {
            onFail(call, t);
        }
    }
}
