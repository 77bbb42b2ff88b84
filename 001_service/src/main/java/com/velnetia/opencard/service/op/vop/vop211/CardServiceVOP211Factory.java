/*
 * When this factory class is loaded, its static block adds CardServiceVOP211 to the service list
 * held by CardServiceVOPFactoryCore, once per class load.
 */
package com.velnetia.opencard.service.op.vop.vop211;

import com.velnetia.opencard.service.op.vop.CardServiceVOPFactoryCore;

/**
 * <i>Factory registering the VOP OpenCard service "com.velnetia.opencard.service.op.vop.vop211.CardServiceVOP211"</i>
 */
public class CardServiceVOP211Factory
	extends CardServiceVOPFactoryCore
{
	static
	{
		CardServiceVOPFactoryCore.services_.addElement( CardServiceVOP211.class );
	}

}
