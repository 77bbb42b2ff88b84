package com.velnetia.opencard.service.op.vop.vop200;

import com.velnetia.opencard.service.op.vop.CardServiceVOPFactoryCore;

/**
 * <i> Factory registering the Visa OpenPlatform CardServiceVOP200 card service. </i>
 */
public class CardServiceVOP200Factory
	extends CardServiceVOPFactoryCore
{
	/**
	 * Initializing this class appends CardServiceVOP200 to the shared services_ list of the core
	 * factory.
	 */
	static
	{
		CardServiceVOPFactoryCore.services_.addElement( CardServiceVOP200.class );
	}

}
