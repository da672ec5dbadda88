/*
 * Hosts the language picker. onCreateLibraryActivity builds a presenter and a
 * LanguageSelectionView whose item and close taps go to that presenter, and onResume calls start
 * so the list is shown. A picked language comes back through changeLanguage, which stores it in
 * Singleton, updates the Resources locale and reports to the presenter. The presenter then
 * finishes this activity with RESULT_OK if the language changed, or RESULT_CANCELED otherwise.
 */
package mobi.evraren.veriff.views.language;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.Locale;

import mobi.evraren.veriff.activity.BaseActivity;
import mobi.evraren.veriff.data.api.request.payload.EventRequestPayload;
import mobi.evraren.veriff.model.Singleton;
import mobi.evraren.veriff.views.language.ui.LanguageSelectionView;

public class LanguageSelectionActivity extends BaseActivity implements LanguageSelectionMVP.View {

    public static final int REQUEST_LANGUAGE = 1;

    private LanguageSelectionMVP.Presenter presenter;

    private LanguageSelectionView view;

    public static Intent getIntent(Context context) {
        return new Intent(context, LanguageSelectionActivity.class);
    }

    @Override
    protected void onCreateLibraryActivity(@Nullable Bundle savedInstanceState) {
        // The presenter constructor calls setPresenter on this activity, so the field is assigned
        // again with the same object.
        this.presenter = new LanguageSelectionPresenter(this, new LanguageSelectionModel());
        this.view = new LanguageSelectionView(this, new LanguageSelectionView.Listener() {

            @Override
            public void onItemClicked(String code) {
                presenter.onItemSelected(code);
            }

            @Override
            public void onCloseClicked() {
                presenter.onCancelClicked();
            }

        });
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // presenter is only set in onCreateLibraryActivity, so this check skips start if that
        // method has not run.
        if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void setPresenter(LanguageSelectionMVP.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showItems() {
        view.showContent();
    }

    @Override
    public void closeActivity(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    public void changeLanguage(String language) {
        // Picking the language already stored skips the locale update and reports a cancel, so the
        // caller gets RESULT_CANCELED.
        if (!Singleton.getInstance(this).getLanguage().equals(language)) {
            Singleton.getInstance(this).setLanguage(language);

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // A code with an underscore is split into language and country, e.g. "pt_BR" becomes
            // Locale("pt", "BR"); anything after a second underscore is ignored.
            if(language.contains("_")) {
                conf.setLocale(new Locale(language.split("_")[0], language.split("_")[1]));
            } else {
                conf.setLocale(new Locale(language));
            }
            // Applies the new locale to this activity's Resources so later string lookups through
            // them use it.
            res.updateConfiguration(conf, dm);

            presenter.onLanguageChanged();
            return;
        }

        presenter.onLanguageChangeCanceled();
    }

    @Override
    public void sendEvent(EventRequestPayload payload) {
        Singleton.getInstance(getApplicationContext()).sendEvent(payload);
    }

}
