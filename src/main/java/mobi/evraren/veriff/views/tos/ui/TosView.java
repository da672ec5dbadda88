/*
 * Builds the terms-of-service screen. After construction inflates the layout, init sets the title
 * and a description in which one keyword is a clickable link. It also styles the accept button
 * from the active session's library arguments, shows an optional background image and wires the
 * toolbar. Every click is only reported to the Listener; the view never opens or closes the web
 * page on its own, which happens only when startWebView or closeWebView is called. init must run
 * before those two and before showAcceptButton, because it assigns the webViewContainer and
 * acceptButton fields they use.
 */
package mobi.evraren.veriff.views.tos.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.evraren.veriff.R;
import mobi.evraren.veriff.layouts.VeriffToolbar;
import mobi.evraren.veriff.model.Singleton;

public class TosView extends RelativeLayout {
    public interface Listener {
        void onStartWebViewClicked(@NonNull String tosUrl);

        void onCloseWebViewClicked();

        void onAcceptClicked();

        void onExitClicked();

        void onLanguageClicked();
    }

    private View webViewContainer;
    private Button acceptButton;
    private Listener listener;

    public TosView(@NonNull Context context,
                   @NonNull Listener listener) {
        super(context);
        this.listener = listener;
        // Inflating with this as root attaches the layout's children to this view, so the
        // findViewById calls in init can find them.
        View.inflate(context, R.layout.view_tos, this);
    }

    public void init(@NonNull final String tosUrl) {
        ((TextView) findViewById(R.id.tos_title)).setText(R.string.tos_title);
        final TextView linkText = (TextView) findViewById(R.id.tos_linktext);
        final String termsOfServiceKeyWord = getContext().getString(R.string.tos_text);
        // The keyword is formatted into the description, so its text normally appears inside
        // tosString and can be found later to place the link span.
        final String tosString = getContext().getString(R.string.tos_description, termsOfServiceKeyWord);

        webViewContainer = findViewById(R.id.tos_webview_container);
        // Shifts the container down by its current height, the same offset closeWebView animates
        // to. Before the first layout pass getHeight returns 0, which gives no offset.
        webViewContainer.setTranslationY(webViewContainer.getHeight());

        findViewById(R.id.tos_btn_webview_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCloseWebViewClicked();
            }
        });

        acceptButton = (Button) findViewById(R.id.tos_button_agree);
        acceptButton.setBackgroundColor(Singleton.getInstance(getContext()).getActiveSessionData().getLibraryArguments().getSchema().getControlsColor());
        // Full opacity is the value that showAcceptButton later animates from.
        acceptButton.setAlpha(1);

        if (Singleton.getInstance(getContext()).getActiveSessionData().getLibraryArguments().hasBackgroundImage()) {
            ((ImageView) findViewById(R.id.tos_background)).setImageResource(Singleton.getInstance(getContext()).getActiveSessionData().getLibraryArguments().getImagePath());
            findViewById(R.id.tos_gradient_overlay).setVisibility(VISIBLE);
        }

        acceptButton.setText(R.string.tos_agree);
        acceptButton.setVisibility(VISIBLE);
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAcceptClicked();
            }
        });

        SpannableString spannableString = new SpannableString(tosString);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                listener.onStartWebViewClicked(tosUrl);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // linkColor is set before super because ClickableSpan.updateDrawState paints the
                // text in ds.linkColor and turns underlining on. The underline is switched off
                // after super, so the order of these three lines matters.
                ds.linkColor = getResources().getColor(R.color.veriffLightBlue);
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span covers exactly the keyword. For the description "Read our Terms" with the
        // keyword "Terms", the index is 9 and the span runs from 9 to 14. If the keyword is
        // absent, indexOf gives -1 and setSpan throws.
        int tosTextStartIndex = tosString.indexOf(termsOfServiceKeyWord);
        spannableString.setSpan(clickableSpan, tosTextStartIndex, tosTextStartIndex + termsOfServiceKeyWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkText.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // link would not react.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());

        VeriffToolbar toolbar = (VeriffToolbar) findViewById(R.id.tos_toolbar);
        toolbar.initToolbarButtons(new VeriffToolbar.Listener() {
            @Override
            public void onBackButtonClicked() {
                listener.onExitClicked();
            }

            @Override
            public void onLanguageButtonClicked() {
                listener.onLanguageClicked();
            }
        });
    }

    public void startWebView(@NonNull String tosUrl) {
        loadWebViewUrl(tosUrl);
        // The page is loaded first, then the container slides to its resting position and fades
        // in.
        webViewContainer.animate().translationY(0).alpha(1);
    }

    public void closeWebView() {
        webViewContainer.animate().translationY(webViewContainer.getHeight()).alpha(0);
    }

    private void loadWebViewUrl(String url) {
        WebView webView = (WebView) findViewById(R.id.tos_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    public void showAcceptButton(boolean show) {
        // Only alpha is animated; the visibility and the click listener set in init stay as they
        // are.
        acceptButton.animate().alpha(show ? 1 : 0);
    }
}
