/*
 * Declares a logging contract with debug, info, warning, error and wtf levels. Each level takes a
 * message alone, a message with a throwable, or a tag, message and throwable. It also names three
 * log levels as string constants.
 */
package mobi.evraren.veriff.util;

import android.support.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface LogAccess {

    void d(String message);

    void i(String message);

    void w(String message);

    void e(String message);

    void d(String tag, String message, Throwable error);

    void i(String tag, String message, Throwable error);

    void w(String tag, String message, Throwable error);

    void e(String tag, String message, Throwable error);

    void d(String message, Throwable error);

    void i(String message, Throwable error);

    void w(String message, Throwable error);

    void e(String message, Throwable error);

    void wtf(String message);

    void wtf(String message, Throwable error);

    void wtf(String tag, String message, Throwable error);

    /**
     * A String annotated with this is limited to the three level constants below. With source
     * retention, the check exists only at compile time.
     */
    @StringDef({LOG_LEVEL_DEBUG, LOG_LEVEL_RELEASE_ERRORS_ONLY, LOG_LEVEL_RELEASE_SILENT})
    @Retention(RetentionPolicy.SOURCE)
    @interface LogLevel {
    }

    String LOG_LEVEL_DEBUG = "debug"; // log everything
    String LOG_LEVEL_RELEASE_ERRORS_ONLY = "release_errors"; // log only errors
    String LOG_LEVEL_RELEASE_SILENT = "release_silent"; // log nothing
}
