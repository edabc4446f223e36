/*
 * Unchecked base of the property errors; both constructors simply delegate to RuntimeException.
 */
package com.drariria.propertyset;

@SuppressWarnings("serial")
public class PropertyException extends RuntimeException
{

	public PropertyException()
	{
		super();
	}

	public PropertyException(String message)
	{
		super(message);
	}

}
