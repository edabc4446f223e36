/*
 * A marker interface with no members.
 */
package com.drariria.notifier;

public interface NotifyFilter {
}
