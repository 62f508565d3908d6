package net.elsaza.liverig.util;

/*
 * This class changes the context class loader for the current thread. The context class loader is restored once
 * `close()` is called. This is intended to be used with a `try-with-resources` block.
 */
public class ContextClassLoaderAutoCloseable implements AutoCloseable {

    private final Thread thread;
    private final ClassLoader savedContextClassLoader;

    public ContextClassLoaderAutoCloseable(ClassLoader classLoader) {
        this(Thread.currentThread(), classLoader);
    }

    /**
     * The previous loader is captured before the swap so that close can put it back, even when the
     * thread is not the current one.
     */
    public ContextClassLoaderAutoCloseable(Thread thread, ClassLoader classLoader) {
        this.thread = thread;
        this.savedContextClassLoader = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
    }

    @Override
    public void close() {
        this.thread.setContextClassLoader(this.savedContextClassLoader);
    }

}
