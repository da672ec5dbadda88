/*
 * Declares the contracts of the language screen. The View shows items, applies a language, sends
 * events and closes with a result code. The Presenter receives item, cancel and language-outcome
 * callbacks, and the Model only takes a presenter reference.
 */
package mobi.evraren.veriff.views.language;

import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.mvp.BaseModel;
import mobi.evraren.veriff.mvp.BasePresenter;
import mobi.evraren.veriff.mvp.BaseView;

public class LanguageSelectionMVP {

    public interface View extends BaseView<Presenter> {

        void showItems();

        void closeActivity(int resultCode);

        void changeLanguage(String language);

        void sendEvent(EventRequestPayload payload);

    }

    public interface Model extends BaseModel<Presenter> {

    }

    public interface Presenter extends BasePresenter {

        void onItemSelected(String code);

        void onCancelClicked();

        /**
         * Called by the View after it has stored and applied a different language.
         */
        void onLanguageChanged();

        /**
         * Called by the View when the chosen language equals the current one.
         */
        void onLanguageChangeCanceled();

    }

}
