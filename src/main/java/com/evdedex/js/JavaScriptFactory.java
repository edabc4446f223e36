package com.evdedex.js;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class JavaScriptFactory {
	
    public static JavaScriptFactory instance = null;

    public static synchronized JavaScriptFactory getInstance()   {
        if (instance == null) {
            instance = new JavaScriptFactory();
        }
        return instance;
    }
 

    private final HashMap javaScriptCache = new HashMap();
	private final Object lock = new Object();

	/**************
	 * constructors 
	 */
	private JavaScriptFactory() {
	}

	public JavaScript getJavaScript(String javaScriptId, HashSet<String> libSet, Hashtable<String, StringBuffer> libHash)
    {
		// This first lookup is made under the lock too, as other threads may be changing the map.
		JavaScript javaScript;
		synchronized(lock)
		{
			javaScript = (JavaScript) javaScriptCache.get(javaScriptId);
		}
		if (javaScript != null)
		{
			return javaScript;
		}
        synchronized(lock)
        {
			// Check again, incase someone else created it while we were waiting
			javaScript = (JavaScript) javaScriptCache.get(javaScriptId);	
			if (javaScript != null)
			{
				return javaScript;
			}
	 		// The libSet and libHash given are used only when the script is built; on a cache hit
	 		// they are ignored.
	 		javaScript = new JavaScript(javaScriptId, libSet, libHash);
	 		javaScriptCache.put(javaScriptId, javaScript);
	 		return javaScript;
        }
    }

    public JavaScript getJavaScript(String javaScriptId)
    {
    	// Fresh collections mean each script built this way tracks its own libraries on its own.
    	return getJavaScript(javaScriptId, new HashSet<String>(), new Hashtable<String,StringBuffer>());
    }

   /*************************
    * Remove the cached JavaScript with the given id
    * 
    */
   public void remove(String javaScriptId) {
	    synchronized(lock)
	    {
	    	// After removal, the next request builds the script again, which also rereads the
	    	// files from disk.
	    	javaScriptCache.remove(javaScriptId);
	    }
   }
    
   /****************************
    *  Clear all the JavaScript 
    * 
    */
   public void clear() {
	    synchronized(lock)
	    {
	    	if (!javaScriptCache.isEmpty())
	    	{
	    	    javaScriptCache.clear();
	    	}
	    }
   }
}
