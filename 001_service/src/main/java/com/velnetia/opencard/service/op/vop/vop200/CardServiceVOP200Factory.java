package com.velnetia.opencard.service.op.vop.vop200;

import com.velnetia.opencard.service.op.vop.CardServiceVOPFactoryCore;

/**
 * <i> Factory registering the Visa OpenPlatform CardServiceVOP200 card service. </i>
 */
public class CardServiceVOP200Factory
	extends CardServiceVOPFactoryCore
{
	static Class cardServiceVOP200Class;

	/**
	 * Initializing this class appends CardServiceVOP200 to the shared services_ list of the core
	 * factory.
	 */
	static
	{
		CardServiceVOPFactoryCore.services_.addElement( (cardServiceVOP200Class != null)?cardServiceVOP200Class:(cardServiceVOP200Class=loadClass( "com.velnetia.opencard.service.op.vop.vop200.CardServiceVOP200" )) );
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
