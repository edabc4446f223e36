package com.tallelio.maintenance.service;

import com.tallelio.maintenance.model.Token;

/**
 * Entry to the git hosting service's REST API (Gogs, API v1): hands out the user application,
 * user and repository services for one base url such as "http://host:3000/api/v1/". The user
 * application service signs in with a user name and password; the other two act with a token.
 */
public class GogsServices {

    private final String baseUrl;

    /**
     * Every getter builds a fresh service on this baseUrl; nothing is cached, so each call may use
     * a different token.
     */
    public GogsServices(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public UserAppService getUserAppService() {
        return new UserAppService(baseUrl);
    }

    public UserService getUserService(Token token) {
        return new UserService(baseUrl, token);
    }

    public RepoService getRepoService(Token token) {
        return new RepoService(baseUrl, token);
    }

    @Override
    public String toString() {
        return "GogsServices{baseUrl='" + baseUrl + "'}";
    }
}
