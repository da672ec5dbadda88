/*
 * Builds the landing screen: it inflates its layout, shows a loading container until hideProgress
 * is called, and passes the toolbar's back and language taps straight to the Listener given at
 * construction. populateDocumentContainer adds one tappable row per document type to the bottom
 * menu. Each row gets an icon and a localized title, both chosen by matching the type string, and
 * a tap reports that exact string through onDocumentSelected.
 */
package mobi.evraren.veriff.views.landing.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.data.VeriffConstants;
import mobi.evraren.veriff.layouts.VeriffToolbar;

public class LandingView extends FrameLayout {

    private Listener listener;
    private View loadingContainer;
    private VeriffToolbar toolbar;
    private LinearLayout bottomMenuContainer;

    public LandingView(@NonNull Context context, @NonNull Listener listener) {
        super(context);
        this.listener = listener;
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        View.inflate(context, R.layout.view_landing, this);

        loadingContainer = findViewById(R.id.landing_loading_container);
        // The loading container starts visible, so the screen shows progress until the owner calls
        // hideProgress; nothing else in this class hides it.
        loadingContainer.setVisibility(View.VISIBLE);

        toolbar = (VeriffToolbar) findViewById(R.id.landing_toolbar);
        toolbar.initToolbarButtons(new VeriffToolbar.Listener() {

            @Override
            public void onBackButtonClicked() {
                listener.onBackButtonClicked();
            }

            @Override
            public void onLanguageButtonClicked() {
                listener.onLanguageButtonClicked();
            }

        });

        bottomMenuContainer = (LinearLayout) findViewById(R.id.bottom_menu_container);
    }

    public void hideProgress() {
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Rows are appended, not replaced, so calling this twice with ["ID_CARD","PASSPORT"] leaves
     * four rows. An empty array adds nothing, and a null array throws a NullPointerException in
     * the for-each.
     */
    public void populateDocumentContainer(String[] documentTypes) {
        for (final String documentType : documentTypes) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false returns the row with layout params from
            // bottomMenuContainer but unattached, so it is added explicitly below.
            View layout = inflater.inflate(R.layout.include_identification_method_container, bottomMenuContainer, false);
            ((ImageView) layout.findViewById(R.id.identification_method_icon)).setImageResource(getIconResource(documentType));
            String title = getDocumentTitle(documentType);
            ((TextView) layout.findViewById(R.id.identification_method_title)).setText(title);
            bottomMenuContainer.addView(layout);

            // documentType is final, so each anonymous listener captures its own iteration's value
            // and reports the raw type string, not the localized title.
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onDocumentSelected(documentType);
                }

            });
        }
    }

    /**
     * Matching upper-cases the input, so "passport" gets the passport icon. Any unmatched type,
     * including a residence permit constant, falls to the permit icon, and a null type throws.
     */
    private int getIconResource(String type) {
        if (type.toUpperCase().equals("ID_CARD")) {
            return R.drawable.ic_id_id;
        } else if (type.toUpperCase().equals("PASSPORT")) {
            return R.drawable.ic_id_passport;
        } else if (type.toUpperCase().equals("DRIVERS_LICENSE")) {
            return R.drawable.ic_id_licence;
        } else {
            return R.drawable.ic_id_permit;
        }
    }

    /**
     * Unlike getIconResource this match is case-sensitive, so "passport" gets the passport icon
     * but keeps the raw string "passport" as its title. Unknown types also show the raw string.
     */
    private String getDocumentTitle(String documentType) {
        if (documentType.equals("ID_CARD")) {
            return getResources().getString(R.string.ID_CARD);
        } else if (documentType.equals("PASSPORT")) {
            return getResources().getString(R.string.PASSPORT);
        } else if (documentType.equals("DRIVERS_LICENSE")) {
            return getResources().getString(R.string.DRIVERS_LICENCE);
        } else if (documentType.equals(VeriffConstants.RESIDENCE_PERMIT_CARD)) {
            return getResources().getString(R.string.RESIDENCE_PERMIT);
        }

        return documentType;
    }

    /**
     * Receives the chosen document type and the toolbar's back and language taps.
     */
    public interface Listener {

        void onDocumentSelected(@NonNull String documentType);

        void onBackButtonClicked();

        void onLanguageButtonClicked();

    }

}
