// Stand-in for the outside video SDK type of this name: a plain View that a video track can be
// rendered on, remembering whether it shows the picture mirrored.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws no frames, unlike Twilio's VideoView.
 */
public class VideoView extends View implements VideoRenderer {

    private boolean mirror;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }
}
