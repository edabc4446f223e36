/*
 * Unchecked property error for an invalid property type; constructors only delegate upward.
 */
package com.drariria.propertyset;

@SuppressWarnings("serial")
public class InvalidPropertyTypeException extends PropertyException
{

	public InvalidPropertyTypeException()
	{
		super();
	}

	public InvalidPropertyTypeException(String message)
	{
		super(message);
	}

}
