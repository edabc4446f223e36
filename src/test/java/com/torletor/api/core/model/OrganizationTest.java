/*
 * A BEFORE_ORG_DELETE listener that calls stop must keep the ORG_MODEL_DELETE listener from
 * running during Organization.delete. Both listeners are registered globally through SystemEvent
 * and removed in finally, so they cannot reach other tests.
 */
package com.torletor.api.core.model;

import static org.junit.Assert.assertFalse;

import com.drariria.ui.core.utils.Param;
import com.drariria.util.event.Event;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;

import org.junit.Test;

public class OrganizationTest {

	/** A listener of BEFORE_ORG_DELETE that refuses the delete keeps the organization's rows. */
	@Test
	public void deleteListenerCanRefuseTheDelete() {
		// A one-element array so the anonymous listener can record that it ran.
		final boolean[] removed = { false };
		Listener refuse = new Listener() {
			public void handleEvent(Event event) {
				event.stop("still in use");
			}
		};
		Listener remove = new Listener() {
			public void handleEvent(Event event) {
				removed[0] = true;
			}
		};
		SystemEvent.on("BEFORE_ORG_DELETE", refuse);
		SystemEvent.on("ORG_MODEL_DELETE", remove);
		try {
			new Organization("org-t-del", "Branch", "Branch", "0", "", null, "", false, "root", "").delete(new Param());
			assertFalse(removed[0]);
		} finally {
			SystemEvent.un("BEFORE_ORG_DELETE", refuse);
			SystemEvent.un("ORG_MODEL_DELETE", remove);
		}
	}
}
