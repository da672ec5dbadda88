/*
 * Language selection screen: it inflates its layout and forwards the close button to the Listener.
 * showContent builds a LanguageSelectionAdapter over LanguageItems with the current language
 * highlighted and forwards row taps to the same Listener.
 */
package mobi.evraren.veriff.views.language.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.util.LanguageUtil;
import mobi.evraren.veriff.views.language.LanguageItems;

public class LanguageSelectionView extends LinearLayout {

    private static final String tag = LanguageSelectionView.class.getSimpleName();

    private RecyclerView recycler;
    private LanguageSelectionAdapter adapter;
    private Listener listener;

    public LanguageSelectionView(@NonNull Context context, @NonNull Listener listener) {
        super(context);
        this.listener = listener;

        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.view_language_selection, this);

        findViewById(R.id.lang_btn_close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onCloseClicked();
            }

        });

        recycler = (RecyclerView) findViewById(R.id.lang_recycler);
    }

    /**
     * Each call builds a new adapter and layout manager and reads the current language again, so
     * calling it on every resume rebuilds the list with the latest selection.
     */
    public void showContent() {
        // The highlighted code is the getLanguage() value of LanguageUtil's current language; only
        // items whose code equals it are shown in bold.
        this.adapter = new LanguageSelectionAdapter(new LanguageItems(), LanguageUtil.getCurrentLanguage(getContext()).getLanguage(), new LanguageSelectionAdapter.Listener() {

            @Override
            public void onItemClicked(String code) {
                listener.onItemClicked(code);
            }

        });
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setAdapter(adapter);
    }

    public interface Listener {

        void onItemClicked(String code);

        void onCloseClicked();

    }

}
