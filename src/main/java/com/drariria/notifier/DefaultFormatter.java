/*
 * Empty Formatter implementation that adds no behavior of its own.
 */
package com.drariria.notifier;

public class DefaultFormatter implements Formatter{
}
