package mobi.evraren.veriff.mvp;

/**
 * Model side of the MVP triple, bound to one presenter type so the model can call back into it.
 */
public interface BaseModel<T extends BasePresenter> {
	/**
	 * @param presenter Pass the Presenter for communicating.
	 */
	void setPresenter(T presenter);
}
