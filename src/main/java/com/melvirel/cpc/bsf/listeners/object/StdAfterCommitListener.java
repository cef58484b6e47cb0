/*
 * Reacts to an object commit by passing the base object class and attribute map fixed at
 * construction to the committed object's after-commit hook.
 */
package com.melvirel.cpc.bsf.listeners.object;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.CustomBusObject;
import com.melvirel.cpc.bsf.event.AfterCommitObjectEvent;
import com.melvirel.cpc.bsf.event.IAfterCommitObjectListener;
import com.melvirel.cpc.bsf.listeners.general.ModelEventListener;

public class StdAfterCommitListener extends ModelEventListener implements IAfterCommitObjectListener
{
    private final String[][] m_attributesMap;
    private final Class      m_baseObjectClass;

    public StdAfterCommitListener(Class baseObjectClass, String[][] attributesMap)
    {
        m_baseObjectClass = baseObjectClass;
        m_attributesMap = attributesMap;
    }

    public void onAfterCommit(AfterCommitObjectEvent e)
    {
        BusObject object =e.getObject();
        // instanceof is false for null and for plain BusObjects, so those events do nothing.
        if (object instanceof CustomBusObject)
        {
            ((CustomBusObject)object).sys_afterCommitBaseObject(m_baseObjectClass, m_attributesMap);
        }
        

    }
}
