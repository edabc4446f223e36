package com.tallelio.maintenance.service;

import com.sun.jersey.api.client.ClientResponse;

/**
 * Thrown by the services when the repository service answers with another status than the one a
 * call expects; it keeps that status and the body the service sent.
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public ServiceException(int status, String message) {
        super("HTTP " + status + ": " + message);
        this.status = status;
    }

    public static ServiceException buildFromResponse(ClientResponse response) {
        // Without an entity the message is empty, e.g. "HTTP 404: ". Reading the entity consumes
        // the response body.
        String body = response.hasEntity() ? response.getEntity(String.class) : "";
        return new ServiceException(response.getStatus(), body);
    }

    public int getStatus() {
        return status;
    }
}
