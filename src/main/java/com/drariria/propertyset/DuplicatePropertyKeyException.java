/*
 * Unchecked property error for a duplicated key; both constructors only delegate upward.
 */
package com.drariria.propertyset;

@SuppressWarnings("serial")
public class DuplicatePropertyKeyException extends PropertyException
{

	public DuplicatePropertyKeyException()
	{
		super();
	}

	public DuplicatePropertyKeyException(String message)
	{
		super(message);
	}

}
