/*
 * Records the activity's user id as the author uri.
 */
package com.torletor.api.core.util.atom;

import com.torletor.api.opensocial.model.IActivity;

public class AtomAuthor {
  private String uri;

  public AtomAuthor(IActivity activity) {
    this.uri = activity.getUserId();
  }
}
