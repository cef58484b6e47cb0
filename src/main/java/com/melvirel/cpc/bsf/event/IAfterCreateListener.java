/*
 * Callback that receives a bus object event. It extends EventListener directly rather than
 * BsfEventListener.
 */
package com.melvirel.cpc.bsf.event;

import java.util.EventListener;

public interface IAfterCreateListener
	extends EventListener
{
	public void onAfterCreate(BusObjectEvent event);
}
