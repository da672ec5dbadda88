package mobi.evraren.veriff.mvp;

/**
 * View side of the MVP triple, bound to one presenter type it forwards user actions to.
 */
public interface BaseView<T extends BasePresenter> {
	/**
	 * @param presenter Pass the Presenter for communicating.
	 */
	void setPresenter(T presenter);
}
