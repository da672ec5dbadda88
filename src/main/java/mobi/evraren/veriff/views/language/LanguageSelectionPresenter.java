/*
 * Drives the language screen. The constructor registers this presenter with the view and the
 * model, and start asks the view to show the list. A selected code is logged, sent as an event and
 * handed to the view to apply. The view answers with onLanguageChanged or
 * onLanguageChangeCanceled, which close the screen with RESULT_OK or RESULT_CANCELED, and the
 * close button also closes with RESULT_CANCELED.
 */
package mobi.evraren.veriff.views.language;

import android.app.Activity;
import android.support.annotation.NonNull;

import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.util.Log;

public class LanguageSelectionPresenter implements LanguageSelectionMVP.Presenter {

    private static final String tag = LanguageSelectionPresenter.class.getSimpleName();
    private static final Log logger = Log.getInstance(tag);

    private final LanguageSelectionMVP.View view;
    private final LanguageSelectionMVP.Model model;

    public LanguageSelectionPresenter(@NonNull LanguageSelectionMVP.View view, @NonNull LanguageSelectionMVP.Model model) {
        this.view = view;
        this.model = model;

        // This registration is what gives the view and model their presenter, so both must be
        // built before this constructor runs.
        this.view.setPresenter(this);
        this.model.setPresenter(this);
    }

    @Override
    public void start() {
        view.showItems();
    }

    @Override
    public void onItemSelected(String language) {
        logger.d("onItemSelected("+language+") closing activity with RESULT_OK");
        // The event is sent before the language is applied, so it is recorded even when the same
        // language is picked again.
        view.sendEvent(new EventRequestPayload("message", "Language selected: " + language));
        // No result code is chosen here; it depends on which callback changeLanguage triggers.
        view.changeLanguage(language);
    }

    @Override
    public void onCancelClicked() {
        logger.d("onCloseClicked(), closing activity with RESULT_CANCELED");
        view.closeActivity(Activity.RESULT_CANCELED);
    }

    @Override
    public void onLanguageChanged() {
        logger.d("Language changed, closing activity");
        view.closeActivity(Activity.RESULT_OK);
    }

    @Override
    public void onLanguageChangeCanceled() {
        logger.d("Language not changed, closing activity");
        view.closeActivity(Activity.RESULT_CANCELED);
    }

}
