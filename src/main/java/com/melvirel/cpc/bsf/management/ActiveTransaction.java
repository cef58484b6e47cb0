/*
 * Exposes the count of active BSF contexts as a static property.
 */
package com.melvirel.cpc.bsf.management;

import com.melvirel.cpc.bsf.busobject.BSF;

public class ActiveTransaction
{

    public static int getNoOfActiveTransaction()
    {
        return BSF.getActiveContextCount();
    }

}
