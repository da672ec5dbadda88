package mobi.evraren.veriff.util;

/** Logger class.
 * If you want to implement your own logging, you must set your implementation of {@link LogAccess} to this class via setImplementation.
 * Otherwise nothing will be logged!
 */
public class Log implements LogAccess {

    private String tag;
    /**
     * Volatile so an implementation set on one thread is seen by log calls on others without
     * locking.
     */
    private static volatile LogAccess implementation;

    private Log(String tag) {
        this.tag = tag;
    }

    public static Log getInstance(Object obj) {
        // Tags with the runtime class of the object, so a subclass instance gets the subclass
        // name.
        return getInstance(obj.getClass());
    }

    public static Log getInstance(Class clazz) {
        return getInstance(clazz.getSimpleName());
    }

    public static Log getInstance(String tag) {
        // A new Log is returned on every call; instances are not cached.
        return new Log(tag);
    }

    /**
     * Sets the {@link LogAccess} that receives all log calls.
     * Can be called any time.
     * @param loggerImplementation the implementation to forward to, or null to disable logging
     */
    public static void setImplementation(LogAccess loggerImplementation) {
        implementation = loggerImplementation;
    }

    @Override
    public void i(String message) {
        i(message, null);
    }

    @Override
    public void i(String message, Throwable e) {
        i(this.tag, message, e);
    }

    @Override
    public void i(String tag, String message, Throwable e) {
        // With no implementation set, every log call is silently dropped.
        if (implementation == null) {
            return;
        }
        implementation.i(tag, message, e);
    }

    @Override
    public void d(String message) {
        d(message, null);
    }

    @Override
    public void d(String message, Throwable e) {
        d(this.tag, message, e);
    }

    @Override
    public void d(String tag, String message, Throwable e) {
        if (implementation == null) {
            return;
        }
        implementation.d(tag, message, e);
    }

    @Override
    public void e(String message) {
        e(message, null);
    }

    @Override
    public void e(String message, Throwable e) {
        e(this.tag, message, e);
    }

    @Override
    public void e(String tag, String message, Throwable e) {
        if (implementation == null) {
            return;
        }
        implementation.e(tag, message, e);
    }

    @Override
    public void w(String message) {
        w(message, null);
    }

    @Override
    public void w(String message, Throwable e) {
        w(this.tag, message, e);
    }

    @Override
    public void w(String tag, String message, Throwable e) {
        if (implementation == null) {
            return;
        }
        implementation.w(tag, message, e);
    }

    @Override
    public void wtf(String message) {
        wtf(message, null);
    }

    @Override
    public void wtf(String message, Throwable e) {
        wtf(this.tag, message, e);
    }

    @Override
    public void wtf(String tag, String message, Throwable e) {
        if (implementation == null) {
            return;
        }
        implementation.wtf(tag, message, e);
    }

}
