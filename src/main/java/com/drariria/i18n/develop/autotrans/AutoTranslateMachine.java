/*
 * Declares a pluggable machine-translation engine. It translates single texts or batches, either
 * into a target language or between an explicit source and target. It has an initialize and
 * destroy lifecycle tied to a LanguageManager, reports its name and version, and answers whether
 * it supports a language pair.
 */
package com.drariria.i18n.develop.autotrans;

import com.drariria.i18n.develop.LanguageManager;

public interface AutoTranslateMachine
{
    public String translate(String text, String language,
            boolean ignoreParam) throws Exception;
    
    public String[][] translate(String[] texts, String language,
            boolean ignoreParam) throws Exception;
    
    public String[][] translate(String[] text,String from,String to,
            boolean ignoreParam) throws Exception;
    
    public String translate(String text,String from,String to,
            boolean ignoreParam) throws Exception;

    public void initialize(LanguageManager manager);
    
    public void destroy(LanguageManager manager);
    
    public String getName();
    
    public String getVersion();
    
    public boolean isSupport(String from,String to);
}
