package com.torletor.api.opensocial.model;

/**
 * The address of an organization (OpenSocial model).
 */
public interface IAddress {
}
