package com.velnetia.opencard.service.op.vop.vop200;

import com.velnetia.opencard.service.op.vop.CardServiceVOPCoreOP200;
import com.velnetia.opencard.service.op.vop.CardServiceVOPException;
import com.velnetia.opencard.service.op.vop.VOPCardManagerConstants;

import opencard.core.util.Tracer;

public class CardServiceVOP200
	extends CardServiceVOPCoreOP200
	implements VOPCardManagerConstants
{
	static Class factoryCoreClass;
	/**
	 * The tracer is tagged with the factory core class, which is loaded once and cached in
	 * factoryCoreClass.
	 */
	private static Tracer ctracer = new Tracer( CardServiceVOP200.factoryCoreClass != null?CardServiceVOP200.factoryCoreClass:(CardServiceVOP200.factoryCoreClass=loadClass("com.velnetia.opencard.service.op.vop.CardServiceVOPFactoryCore")));

	public CardServiceVOP200() throws CardServiceVOPException
	{
	}


	/**
	 * Turns a checked ClassNotFoundException into NoClassDefFoundError, so the static initializer
	 * needs no throws clause and a missing class fails class initialization.
	 */
	static Class loadClass( String s )
	{
		Class class_;
		try
		{
			class_=Class.forName( s );
		}
		catch( ClassNotFoundException classnotfoundexception )
		{
			throw new NoClassDefFoundError( classnotfoundexception.getMessage() );
		}
		return class_;
	}

}
