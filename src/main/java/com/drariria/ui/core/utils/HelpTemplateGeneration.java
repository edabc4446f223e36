/*
 * Contract for producing a help template string from request parameters.
 */
package com.drariria.ui.core.utils;

public interface HelpTemplateGeneration {
	public String generateHelpTemplate(Param param);
}
