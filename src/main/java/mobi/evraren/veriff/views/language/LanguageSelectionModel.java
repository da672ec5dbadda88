/*
 * Model for the language screen that holds no data; it only stores the presenter that
 * LanguageSelectionPresenter's constructor passes in.
 */
package mobi.evraren.veriff.views.language;

public class LanguageSelectionModel implements LanguageSelectionMVP.Model {

    private LanguageSelectionMVP.Presenter presenter;

    @Override
    public void setPresenter(LanguageSelectionMVP.Presenter presenter) {
        this.presenter = presenter;
    }

}
