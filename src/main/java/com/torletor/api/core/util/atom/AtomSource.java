/*
 * Takes the stream title from the activity and builds a self link to its stream URL, using
 * urn:bogus when the URL is null.
 */
package com.torletor.api.core.util.atom;

import com.google.common.base.MoreObjects;
import com.torletor.api.opensocial.model.IActivity;

public class AtomSource {
  private String title;

  @SuppressWarnings("unused")
  private AtomLink link;
  
  public AtomSource(IActivity activity) {
    this.title = activity.getStreamTitle();
    this.link = new AtomLink("self",
        MoreObjects.firstNonNull(activity.getStreamUrl(), "urn:bogus"));
  }
}
