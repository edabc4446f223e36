package com.evdedex.patchca.service;

import java.awt.image.BufferedImage;

/**
 * A captcha: the word to type and the image showing it.
 */
public class Captcha {
    /**
     * Both fields are set once in the constructor; the image object is the one passed in.
     */
    private final String challenge;
    private final BufferedImage image;

    public Captcha(String challenge, BufferedImage image) {
        this.challenge = challenge;
        this.image = image;
    }

    public String getChallenge() {
        return challenge;
    }

    public BufferedImage getImage() {
        return image;
    }
}
