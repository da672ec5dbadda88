/*
 * Keeps a fixed table of supported language codes with display names, and applies the language
 * stored through Singleton to the process and the app resources. The static block fills two arrays
 * in parallel, so one index links a code to its name; the lookups search one array and return the
 * same index of the other. getCurrentLanguage turns the stored code into a Locale, falling back to
 * the device default. overrideLanguage installs that Locale, and isUIInCorrectLocale and
 * logUILanguage then check it against the process default.
 */
package mobi.evraren.veriff.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import java.util.Locale;

import mobi.evraren.veriff.model.Singleton;

public class LanguageUtil {
    public static final String DEFAULT_LANGUAGE_CODE = "en";
    private static final Log log = Log.getInstance(LanguageUtil.class);
    /**
     * Sets the length of both arrays; the static block must fill every index below it, and
     * getLanguagePosition loops up to it directly.
     */
    private static int languageCount = 12; //TODO: OBS! Update this when adding a new language!
    private static final String[] languageCodes = new String[languageCount];
    private static final String[] languageNames = new String[languageCount];
    static {
        languageCodes[0] = DEFAULT_LANGUAGE_CODE;
        languageNames[0] = "English";
        languageCodes[1] = "de";
        languageNames[1] = "Deutsch";
        languageCodes[2] = "et";
        languageNames[2] = "Eesti";
        languageCodes[3] = "ru";
        languageNames[3] = "Русский";
        languageCodes[4] = "lv";
        languageNames[4] = "Latviešu";
        languageCodes[5] = "es";
        languageNames[5] = "Español";
        languageCodes[6] = "es_AR";
        languageNames[6] = "Argentina";
        languageCodes[7] = "es_CL";
        languageNames[7] = "Chile";
        languageCodes[8] = "es_CO";
        languageNames[8] = "Columbia";
        languageCodes[9] = "es_MX";
        languageNames[9] = "Méjico";
        languageCodes[10] = "es_PE";
        languageNames[10] = "Perú";
        languageCodes[11] = "pt_BR";
        languageNames[11] = "Brasil";
    }

    /**
     * Both getters return the internal arrays themselves, so a caller that changes an element
     * alters the shared table.
     */
    public static String[] getSupportedLanguageNames() {
        return languageNames;
    }

    public static String[] getSupportedLanguageCodes() {
        return languageCodes;
    }

    public static boolean isCurrentSystemLanguageASupportedLanguage() {
        // getLanguage yields only the bare language, so only bare codes can match: a device locale
        // of es-AR gives "es", found at index 5, while "es_AR" never matches.
        String systemLanguage = Locale.getDefault().getLanguage();
        if (TextUtils.isEmpty(systemLanguage)) {
            return false;
        }

        String[] supportedLanguageCodes = LanguageUtil.getSupportedLanguageCodes();

        for (String supportedLanguageCode : supportedLanguageCodes) {
            if (TextUtils.equals(supportedLanguageCode, systemLanguage)) {
                return true;
            }
        }
        return false;
    }

    public static Locale getCurrentLanguage(Context context) {
        //TODO: misnomer! does not return current language, returns selected language device default at the moment for fallback
        String selectedLocale = Singleton.getInstance(context).getLanguage();
        // A null or empty stored value means nothing was selected, so the device default is used.
        if (TextUtils.isEmpty(selectedLocale)) {
            return Locale.getDefault();
        }
        try {
            // For example, "pt_BR" becomes Locale("pt", "BR"); "es_" splits to just "es", so index
            // 1 throws and the catch falls back to the device default.
            if (selectedLocale.contains("_")) {
                return new Locale(selectedLocale.split("_")[0], selectedLocale.split("_")[1]);
            }
            return new Locale(selectedLocale);
        } catch (Exception e) {
            log.e("getCurrentLanguage", e);
            log.w("getCurrentLanguage: Fallback to device default lang!");
            return Locale.getDefault();
        }
    }

    public static String getLanguageName(String languageCode) {
        String[] names = getSupportedLanguageNames();
        String[] codes = getSupportedLanguageCodes();
        int position = -1;
        // The first match wins; an unknown or null code gives an empty string.
        for (int i = 0; i < codes.length; i++) {
            if (TextUtils.equals(codes[i], languageCode)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            return names[position];
        }
        return "";
    }

    public static String getLanguageCode(String languageName) {
        String[] names = getSupportedLanguageNames();
        String[] codes = getSupportedLanguageCodes();
        int position = -1;
        // Mirrors getLanguageName, searching names and returning the code at the same index, or an
        // empty string.
        for (int i = 0; i < codes.length; i++) {
            if (TextUtils.equals(names[i], languageName)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            return codes[position];
        }
        return "";
    }

    public static int getLanguagePosition(String languageCode) {
        for (int i = 0; i < languageCount; i++) {
            // Unlike the other lookups this calls equals on each stored code, so a null argument
            // finds nothing and gives -1.
            if (languageCodes[i].equals(languageCode))
                return i;
        }
        return -1;
    }

    public static String getCurrentLanguageName(Context context) {
        String[] names = getSupportedLanguageNames();
        String[] codes = getSupportedLanguageCodes();
        String currentLanguageCode = Singleton.getInstance(context).getLanguage();

        int position = -1;
        for (int i = 0; i < codes.length; i++) {
            if (TextUtils.equals(codes[i], currentLanguageCode)) {
                position = i;
                break;
            }
        }

        // Unlike getLanguageName, an unmatched stored code gives null rather than an empty string.
        if (position != -1) {
            return names[position];
        }
        return null;
    }

    public static boolean isUIInCorrectLocale(Context context) {
        // With no context there is nothing to compare, so the UI counts as correct.
        if (context == null) {
            return true;
        }

        Locale locale = getCurrentLanguage(context);
        if (locale == null) {
            return true;
        }

        // Compares the language of the selected locale (the default one when none is selected, the
        // bare language of a regional code) with the process default language.
        String expectedLanguage = locale.getLanguage();
        return TextUtils.equals(expectedLanguage, Locale.getDefault().getLanguage());
    }

    public static void logUILanguage(Context context) {
        Locale locale = getCurrentLanguage(context);
        Configuration config = context.getResources().getConfiguration();

        // Returns quietly when the resource configuration has no locale.
        if (locale == null || config == null || config.locale == null) {
            return;
        }

        if (!isUIInCorrectLocale(context)) {
            log.w("UI locale is not correct - should be " + locale.getLanguage() + ", is " + Locale.getDefault().getLanguage());
        } else {
            log.d("UI locale is correct - " + locale.getLanguage());
        }
    }

    public static void overrideLanguage(ContextThemeWrapper context) {
        if (context == null)
            return;

        try {
            log.d("Current language - " + getCurrentLanguage(context));
            // Setting the default Locale first is what lets the later isUIInCorrectLocale check,
            // which compares against Locale.getDefault, pass.
            Locale selectedLocale = getCurrentLanguage(context);
            Locale.setDefault(selectedLocale);
            Configuration config = new Configuration();
            config.locale = selectedLocale;
            // Pushes the locale into the resources so strings load in the selected language; only
            // IllegalStateException is caught, and it is logged at wtf level.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            logUILanguage(context);
        } catch (IllegalStateException e) {
            log.wtf("overrideLanguage", e);
        }
    }
}
