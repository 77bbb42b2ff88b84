package com.velnetia.opencard.service.op.vop.vop211;

import com.velnetia.opencard.service.op.vop.CardServiceVOPFactoryCore;

/**
 * <i>Factory registering the VOP OpenCard service "com.velnetia.opencard.service.op.vop.vop211.CardServiceVOP211"</i>
 */
public class CardServiceVOP211Factory
	extends CardServiceVOPFactoryCore
{
	static Class cardServiceVOP211Class;

	/**
	 * Initializing this class appends CardServiceVOP211 to the shared services_ list of the core
	 * factory.
	 */
	static
	{
		CardServiceVOPFactoryCore.services_.addElement( (cardServiceVOP211Class != null)?cardServiceVOP211Class:(cardServiceVOP211Class=loadClass( "com.velnetia.opencard.service.op.vop.vop211.CardServiceVOP211" )) );
	}

    /**
     * A missing service class surfaces as NoClassDefFoundError during static initialization.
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
