package com.evdedex.patchca.font;

import java.awt.Font;

/**
 * Interface of font factory.
 * 
 * 
 */
public interface FontFactory {

    /**
     * Returns a font for the given random value; the meaning of the value is left to each
     * implementation.
     */
    Font getFont(int random);
}
