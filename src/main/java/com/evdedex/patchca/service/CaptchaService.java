package com.evdedex.patchca.service;

/**
 * Interface of captcha service.
 *
 * 
 */
public interface CaptchaService {

    /**
     * Produces one captcha per call.
     */
    Captcha getCaptcha();

}
