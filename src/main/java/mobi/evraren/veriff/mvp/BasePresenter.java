package mobi.evraren.veriff.mvp;

/**
 * Shared contract for presenters; views and models are typed against it.
 */
public interface BasePresenter {
	/**
	 * Starts whatever flow is needed.
	 */
	void start();
}
