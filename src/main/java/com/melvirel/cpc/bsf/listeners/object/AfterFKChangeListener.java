/*
 * Abstract base combining the model event listener with after-attribute-change notification; it
 * adds no members.
 */
package com.melvirel.cpc.bsf.listeners.object;

import com.melvirel.cpc.bsf.event.IAfterAttributeChangeListener;
import com.melvirel.cpc.bsf.listeners.general.ModelEventListener;

public abstract class AfterFKChangeListener extends ModelEventListener implements IAfterAttributeChangeListener
{

}
