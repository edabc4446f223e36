/*
 * Declares one method, postMortem, which takes another PostMortem and returns a boolean.
 */
package com.drariria.util.json.zip;

public interface PostMortem {

	boolean postMortem(PostMortem pm);
}
