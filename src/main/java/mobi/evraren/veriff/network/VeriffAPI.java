/*
 * Builds Retrofit clients for the verification backend and keeps one process-wide VeriffAPI that
 * holds two of them. One is a JSON API service for session, document, status, token and queue
 * calls. The other is a multipart upload service whose HTTP client waits up to 120 seconds to
 * connect and to read. Every client sends each request through AcceptHeaderInterceptor and then a
 * body-level logging interceptor that writes to the class logger. Callers either use the shared
 * instance through getInstance or createInstance followed by getAPI or getUploadAPI, or build a
 * standalone client with the static factory methods.
 */
package mobi.evraren.veriff.network;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

import mobi.evraren.veriff.data.api.request.payload.DocumentRequestPayload;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.data.api.request.payload.FirebaseTokenPayload;
import mobi.evraren.veriff.data.api.request.payload.StatusPayload;
import mobi.evraren.veriff.data.api.request.response.BrowserIdResponse;
import mobi.evraren.veriff.data.api.request.response.DocumentResponse;
import mobi.evraren.veriff.data.api.request.response.StartSessionResponse;
import mobi.evraren.veriff.data.api.request.response.SubmissionResponse;
import mobi.evraren.veriff.data.api.request.response.TwilioVideoCallTokenResponse;
import mobi.evraren.veriff.data.api.request.response.WaitingTimeResponse;
import mobi.evraren.veriff.data.api.request.response.WorkingHoursResponse;
import mobi.evraren.veriff.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public class VeriffAPI {

	/**
	 * Shared instance. It is volatile so that the double-checked read in getInstance sees a fully
	 * built object when another thread created it.
	 */
	private static volatile VeriffAPI instance = null;
	private static final Log logger = Log.getInstance(VeriffAPI.class);

	/**
	 * Always builds a new instance and replaces any existing one without locking. Earlier holders
	 * keep the old clients, while later getInstance calls return the new one.
	 */
	public static VeriffAPI createInstance(String baseUrl) {
		instance = new VeriffAPI(baseUrl);
		return instance;
	}

	/**
	 * Returns a fresh client on each call, separate from the shared instance, using the default
	 * OkHttp timeouts.
	 */
	public static APIService createApiServiceClient(String baseUrl) {
		return createRetrofit(baseUrl, false).create(APIService.class);
	}

	/**
	 * Returns a fresh upload client with the 120-second connect and read timeouts, also separate
	 * from the shared instance.
	 */
	public static APIUploadService createAPIUploadServiceClient(String baseUrl) {
		return createRetrofit(baseUrl, true).create(APIUploadService.class);
	}


	/**
	 * Creates the shared instance lazily with double-checked locking. baseUrl is used only when no
	 * instance exists yet, so a later call with a different URL still gets the clients built for
	 * the first URL.
	 */
	public static VeriffAPI getInstance(String baseUrl) {
		if (instance == null) {
			synchronized (VeriffAPI.class) {
				if (instance == null) {
					VeriffAPI.createInstance(baseUrl);
				}
			}
		}
		return instance;
	}

	private final APIService apiService;
	private final APIUploadService apiUploadService;


	public interface APIService {
		@Headers("X-ORIGIN: mobile")
		@GET("/v1/mobile/{sessionToken}/")
		Call<StartSessionResponse> startSession(@Path("sessionToken")String sessionToken);

		@Headers("X-ORIGIN: mobile")
		@POST("/v1/mobile/{sessionToken}/fcm-token")
		Call<Void> sendFirebaseToken(@Path("sessionToken")String sessionToken, @Body FirebaseTokenPayload firebaseTokenPayload);

		/**
		 * Capture an event from the SDK.
		 *
		 * @param eventPayload The request payload
		 */
		@Headers("X-ORIGIN: mobile")
		@POST("/v1/verifications/{sessionToken}/event")
		Call<Void> sendEvent(@Path("sessionToken") String sessionToken, @Body EventRequestPayload eventPayload);

		@Headers("X-ORIGIN: mobile")
		@PATCH("/v1/verifications/{sessionToken}/document")
		Call<DocumentResponse> documentSelect(@Path("sessionToken") String sessionToken, @Body DocumentRequestPayload documentRequestPayload);

		@Headers("X-ORIGIN: mobile")
		@PATCH("/v1/verifications/{sessionToken}")
		Call<SubmissionResponse> changeStatus(@Path("sessionToken") String sessionToken, @Body StatusPayload statusPayload);

		@GET("/v1/verifications/{sessionToken}/token")
		@Headers("X-ORIGIN: mobile")
		Call<TwilioVideoCallTokenResponse> getTwilioVideoCallToken(@Path("sessionToken") String sessionToken);

		@GET("/v1/verifications/{sessionToken}/deviceid-token")
		@Headers("X-ORIGIN: mobile")
		Call<BrowserIdResponse> getBrowserIdProbityToken(@Path("sessionToken") String sessionToken);

		@Headers("X-ORIGIN: mobile")
		@GET("/v1/verifications/{sessionToken}/waiting-time")
		Call<WaitingTimeResponse> getWaitingTime(@Path("sessionToken") String sessionToken);

		@GET("/v1/verifications/{sessionToken}/working-hours")
		Call<WorkingHoursResponse> getWorkingHours(@Path("sessionToken") String sessionToken);
	}

	public interface APIUploadService {
		@Multipart
		@Headers("X-ORIGIN: mobile")
		@POST("/v1/verifications/{sessionToken}/upload")
		Call<Void> uploadFile(@Path("sessionToken")String sessionToken,
				@Part("context") RequestBody context,
				@Part("snapshot") RequestBody snapshot);
	}

	/**
	 * longRead changes only the OkHttp timeouts: 120 seconds for connect and read when true,
	 * OkHttp defaults otherwise. The Retrofit builder is the same in both branches.
	 */
	private static Retrofit createRetrofit(String baseUrl, boolean longRead) {

		// Sends every OkHttp log line to the debug logger.
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
			@Override
			public void log(String message) {
				logger.d(message);
			}
		});
		// BODY level logs the headers and full bodies of every request and response, including
		// multipart uploads.
		logging.setLevel(HttpLoggingInterceptor.Level.BODY);

		OkHttpClient httpClient;
		Retrofit retrofit;

		if (longRead) {
			// Application interceptors run in the order they are added. The Accept header
			// interceptor therefore runs before logging, and the logged request already carries
			// what it adds.
			httpClient= new OkHttpClient.Builder().addInterceptor(new AcceptHeaderInterceptor()).addInterceptor(logging).readTimeout(120, TimeUnit.SECONDS).connectTimeout(120, TimeUnit.SECONDS).build();
		} else {
			httpClient = new OkHttpClient.Builder().addInterceptor(new AcceptHeaderInterceptor()).addInterceptor(logging).build();
		}

		if (longRead) {
			retrofit = new Retrofit.Builder()
					.baseUrl(baseUrl)
					.client(httpClient)
					.addConverterFactory(GsonConverterFactory.create())
					.build();
		} else {
			retrofit = new Retrofit.Builder()
					.baseUrl(baseUrl)
					.client(httpClient)
					.addConverterFactory(GsonConverterFactory.create())
					.build();
		}
		return retrofit;
	}

	/**
	 * Private constructor to avoid external instantiation
	 */
	private VeriffAPI(@NonNull String baseUrl) {
		// Builds two separate Retrofit and OkHttp stacks, so JSON calls and uploads keep their own
		// timeout settings.
		apiService = createRetrofit(baseUrl, false).create(APIService.class);
		apiUploadService = createRetrofit(baseUrl, true).create(APIUploadService.class);
	}


	/**
	 * 401 is when the session has been expired
	 */
	public static boolean isSessionExpired(Response<?> response) {
		// Only exactly 401 counts. For example, 403 returns false here.
		return response.code() == 401;
	}

	/**
	 * Codes above 401 up to 599 are considered a server error
	 */
	public static boolean isServerError(Response<?> response) {
		// The range is 402 to 599 inclusive. For example, 404 and 500 return true, while 401 and
		// 400 return false.
		return response.code() > 401 && response.code() <= 599;
	}

	public APIService getAPI() {
		return apiService;
	}
	public APIUploadService getUploadAPI() {return apiUploadService;}


}
