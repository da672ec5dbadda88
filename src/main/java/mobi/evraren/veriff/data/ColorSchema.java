/*
 * Holds UI colors for header, footer, background and controls, plus header and footer opacities.
 * Its setters are private, so values are set only through the nested Builder; LibraryArguments
 * reads the package-private fields directly when writing a Parcel. An unset header, footer or
 * controls color is marked by InternalConstants.NO_VALUE_INT, background starts at 0 and both
 * opacities start at 1.0.
 */
package mobi.evraren.veriff.data;

import android.support.annotation.ColorInt;
import android.support.annotation.FloatRange;

import java.io.Serializable;

public class ColorSchema implements Serializable {

    /**
     * Package-private so LibraryArguments can write these fields straight into a Parcel; changing
     * their visibility requires changing that code.
     */
    int headerColor;

    int footerColor;

    int backgroundColor;

    int controlsColor;

    float headerOpacity;

    float footerOpacity;

    public ColorSchema() {
        this.headerColor = InternalConstants.NO_VALUE_INT;
        this.footerColor = InternalConstants.NO_VALUE_INT;
        this.backgroundColor = 0;
        this.controlsColor = InternalConstants.NO_VALUE_INT;
        this.headerOpacity = 1.0f;
        this.footerOpacity = 1.0f;
    }

    public int getHeaderColor() {
        return headerColor;
    }

    public int getFooterColor() {
        return footerColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getControlsColor() {
        return controlsColor;
    }

    public float getHeaderOpacity() {
        return headerOpacity;
    }

    public float getFooterOpacity() {
        return footerOpacity;
    }

    private void setHeaderColor(int headerColor) {
        this.headerColor = headerColor;
    }

    private void setFooterColor(int footerColor) {
        this.footerColor = footerColor;
    }

    private void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    private void setControlsColor(int controlsColor) {
        this.controlsColor = controlsColor;
    }

    private void setHeaderOpacity(float headerOpacity) {
        this.headerOpacity = headerOpacity;
    }

    private void setFooterOpacity(float footerOpacity) {
        this.footerOpacity = footerOpacity;
    }

    public static class Builder {
        private ColorSchema colorSchema;

        public Builder() {
            colorSchema = new ColorSchema();
        }

        /**
         * The ColorInt and FloatRange annotations are lint hints only; an opacity such as 1.5 is
         * stored as given.
         */
        public Builder setHeader(@ColorInt int color, @FloatRange(from = 0, to = 1) float opacity) {
            colorSchema.setHeaderColor(color);
            colorSchema.setHeaderOpacity(opacity);
            return this;
        }

        public Builder setFooter(@ColorInt int color, @FloatRange(from = 0, to = 1) float opacity) {
            colorSchema.setFooterColor(color);
            colorSchema.setFooterOpacity(opacity);
            return this;
        }

        public Builder setBackground(@ColorInt int color) {
            colorSchema.setBackgroundColor(color);
            return this;
        }

        public Builder setControlsColor(@ColorInt int color) {
            colorSchema.setControlsColor(color);
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy, so calling a setter after build
         * changes the schema already handed out.
         */
        public ColorSchema build() {
            return colorSchema;
        }

    }

}
