/*
 * Unchecked property error for an illegal property; both constructors only delegate upward.
 */
package com.drariria.propertyset;

@SuppressWarnings("serial")
public class IllegalPropertyException extends PropertyException
{

	public IllegalPropertyException()
	{
		super();
	}

	public IllegalPropertyException(String message)
	{
		super(message);
	}

}
