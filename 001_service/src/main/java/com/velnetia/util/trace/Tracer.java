package com.velnetia.util.trace;

/**
 * Tracer of the Velnetia classes; it writes through the OpenCard tracer.
 */
public class Tracer extends opencard.core.util.Tracer
{
	/**
	 * Creates a tracer for a class.
	 * @param aClass the traced class
	 */
	public Tracer(Class aClass)
	{
		super(aClass);
	}
}
