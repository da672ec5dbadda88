/*
 * Holds the supported language codes and display names from LanguageUtil as two index-aligned
 * arrays, so position i gives code i and name i. An index past the end of either array returns
 * null.
 */
package mobi.evraren.veriff.views.language;

import mobi.evraren.veriff.util.LanguageUtil;

public class LanguageItems {

    private String[] codes;
    private String[] names;

    public LanguageItems() {
        codes = LanguageUtil.getSupportedLanguageCodes();
        names = LanguageUtil.getSupportedLanguageNames();
    }

    /**
     * The count comes from codes alone, so if names were shorter, getValueAt would return null for
     * the trailing positions.
     */
    public int size() {
        return codes.length;
    }

    public String getValueAt(int index) {
        if (index >= names.length) {
            return null;
        }

        return names[index];
    }

    public String getCodeAt(int index) {
        if (index >= codes.length) {
            return null;
        }

        return codes[index];
    }

}
