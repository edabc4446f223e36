/*
 * Records the activity's application id as the generator uri.
 */
package com.torletor.api.core.util.atom;

import com.torletor.api.opensocial.model.IActivity;

public class AtomGenerator {
  private String uri;

  public AtomGenerator(IActivity activity) {
    this.uri = activity.getAppId();
  }
}
