package com.melvirel.cpc.bsf.event;

import java.util.EventListener;

/**
 * Base class of event listeners for BSF events. This class is just used for classification
 * and documetational purposes. It has no meaning <em>per se</em>.
 */
public interface BsfEventListener
	extends EventListener
{
	///////////////////////////////////////////////////////////////////////////////////////
	//  Publics
	///////////////////////////////////////////////////////////////////////////////////////

}
