/*
 * Card service type that takes all its behaviour from CardServiceVOPCoreOP200, adding only a
 * public no-argument constructor and a static tracer; CardServiceVOP200Factory adds this class to
 * the shared service list.
 */
package com.velnetia.opencard.service.op.vop.vop200;

import com.velnetia.opencard.service.op.vop.CardServiceVOPCoreOP200;
import com.velnetia.opencard.service.op.vop.CardServiceVOPException;
import com.velnetia.opencard.service.op.vop.CardServiceVOPFactoryCore;
import com.velnetia.opencard.service.op.vop.VOPCardManagerConstants;

import opencard.core.util.Tracer;

public class CardServiceVOP200
	extends CardServiceVOPCoreOP200
	implements VOPCardManagerConstants
{
	/**
	 * The tracer is tagged with the factory core class.
	 */
	private static Tracer ctracer = new Tracer( CardServiceVOPFactoryCore.class );

	public CardServiceVOP200() throws CardServiceVOPException
	{
	}

}
