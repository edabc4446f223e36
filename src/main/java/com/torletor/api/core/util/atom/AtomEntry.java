package com.torletor.api.core.util.atom;

import com.torletor.api.opensocial.model.IActivity;
import com.torletor.api.opensocial.model.IPerson;

import java.util.Map;

/**
 * One entry of an Atom feed. A person or an activity is written with its own fields, a map entry
 * with its key as id, any other object as content only.
 */
public class AtomEntry {
  private String id;
  private String title;
  private AtomContent content;
  private AtomSource source;
  private AtomAuthor author;
  private AtomGenerator generator;

  /**
   * The checks run in this order, so an object that is both a person and an activity is written as
   * a person.
   */
  public AtomEntry(Object o) {
    if (o instanceof IPerson) {
      IPerson person = (IPerson) o;
      this.id = "urn:guid:" + person.getId();
      this.title = person.getDisplayName();
      this.content = new AtomContent(person);
    } else if (o instanceof IActivity) {
      IActivity activity = (IActivity) o;
      this.id = activity.getId();
      this.title = activity.getTitle();
      this.source = new AtomSource(activity);
      this.author = new AtomAuthor(activity);
      this.generator = new AtomGenerator(activity);
      this.content = new AtomContent(activity);
    } else if (o instanceof Map.Entry) {
      Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
      // String.valueOf turns a null key into the id "null".
      this.id = String.valueOf(e.getKey());
      this.content = new AtomContent(e.getValue());
    } else {
      // Anything else, null included, leaves id and title null.
      this.content = new AtomContent(o);
    }
  }
}
