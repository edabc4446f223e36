package com.evdedex.patchca.word;

/**
 * Interface of word factory.
 * 
 * 
 */
public interface WordFactory {

    /**
     * Each call yields the next word to render in a captcha.
     */
    String getNextWord();
}
