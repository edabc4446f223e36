/*
 * Declares an interface with no members, so implementers need no methods.
 */
package com.drariria.scraper.runtime.web;

public interface IHttpManager{

}
