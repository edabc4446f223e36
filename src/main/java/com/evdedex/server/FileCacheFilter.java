/*
 * Declares an empty class with no members or behaviour.
 */
package com.evdedex.server;

public class FileCacheFilter {
}
