package mobi.evraren.veriff.layouts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import mobi.evraren.veriff.R;

/**
 * VeriffToolbar is a view included in the activities header made from two elements, left button & right button
 */

public class VeriffToolbar extends LinearLayout {
    private Listener listener;

    /**
     * Only the XML-inflation constructor exists, so the toolbar is meant to be declared in a
     * layout file.
     */
    public VeriffToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.custom_toolbar, this);
    }

    /**
     * initToolbarButtons initiates actions tied to button clicks
     *
     * @param listener Listener
     */

    public void initToolbarButtons(@NonNull Listener listener) {
        this.listener = listener;
        // Both buttons start hidden in the layout unless this runs; clicks are forwarded to
        // whatever listener was set most recently.
        findViewById(R.id.toolbar_btn_cancel).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar_btn_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so calling initToolbarButtons again swaps
                // the target without re-binding.
                VeriffToolbar.this.listener.onBackButtonClicked();
            }
        });
        findViewById(R.id.toolbar_btn_language).setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar_btn_language).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                VeriffToolbar.this.listener.onLanguageButtonClicked();
            }
        });
    }

    /**
     * Listener interface used to pass action to the views implementing the interface
     */

    public interface Listener {
        void onBackButtonClicked();

        void onLanguageButtonClicked();
    }
}
