/*
 * Finds and caches one class loader, trying the current thread's context loader, then the loader
 * of a held object's class, then the system loader.
 */
package com.drariria.notifier.util;

public class ClassLoaderUtil {
	private ClassLoader contextClassLoader;
	private Object object = null;

	public ClassLoaderUtil(Object obj) {
		this.object = obj;
	}
	
	public ClassLoader getContextClassLoader() {
		// Once a loader is cached it is returned as is, even when called later from a thread with
		// a different context loader.
		if (contextClassLoader != null)
			return contextClassLoader;

		contextClassLoader = Thread.currentThread()
				.getContextClassLoader();
		if (contextClassLoader == null) {
			if (object != null) {
				contextClassLoader = object.getClass().getClassLoader();
			}
			if (contextClassLoader == null)
				contextClassLoader = ClassLoader
						.getSystemClassLoader();
		}
		return contextClassLoader;
	}

    public ClassLoader getContextClassLoader(Object object) {
        // Shares the same cache, so the argument is only consulted on the first resolution.
        if (contextClassLoader != null)
            return contextClassLoader;

        contextClassLoader = Thread.currentThread()
                .getContextClassLoader();
        if (contextClassLoader == null) {
            if (object != null) {
                contextClassLoader = object.getClass().getClassLoader();
            }
            if (contextClassLoader == null)
                contextClassLoader = ClassLoader
                        .getSystemClassLoader();
        }
        return contextClassLoader;
    }

}
