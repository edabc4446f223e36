/*
 * Marker interface for list inputs handled as cross tables; it adds no members.
 */
package com.drariria.ui.core.crossinput;

import com.drariria.ui.core.listinput.ListInput;

public interface CrossInput extends ListInput{

}
