/*
 * Holds four error-level alert definitions in static fields that stay null until setAlerts
 * registers them with a managed component, so setAlerts must run before any code reads these
 * fields.
 */
package com.melvirel.cpc.bsf.util;

import com.eibus.management.AlertLevel;
import com.eibus.management.IAlertDefinition;
import com.eibus.management.IManagedComponent;

public class BSFAlertDefinitions
{
  public static IAlertDefinition MELVIREL_ORC_1000;

  public static IAlertDefinition MELVIREL_ORC_2004;
  
  public static IAlertDefinition MELVIREL_ORC_1001;

  public static IAlertDefinition MELVIREL_ORC_2003;

  private BSFAlertDefinitions()
  {
    // Prevents instantiation.
  }

  public static void setAlerts(IManagedComponent iManagedComponent)
  {
    // A null component leaves every field as it was, which is null if no earlier call set them.
    if (iManagedComponent != null)
    {
      // Each field pairs a message constant with its description constant, so every definition
      // shares the same ERROR level.
      MELVIREL_ORC_1000 = iManagedComponent.defineAlert(AlertLevel.ERROR,
          WsAppServerAlertMessages.DB_CONNECTION_FAILURE,
          WsAppServerAlertMessages.DB_CONNECTION_FAILURE_DESC);

      MELVIREL_ORC_2004 = iManagedComponent.defineAlert(AlertLevel.ERROR,
          WsAppServerAlertMessages.STATE_SYNCH_UP_FAILURE,
          WsAppServerAlertMessages.STATE_SYNCH_UP_FAILURE_DESC);

      MELVIREL_ORC_1001 = iManagedComponent.defineAlert(AlertLevel.ERROR,
          WsAppServerAlertMessages.MISSING_TAG_AND_NAMESPACE_IN_CLASS,
          WsAppServerAlertMessages.MISSING_TAG_AND_NAMESPACE_IN_CLASS_DESC);

      MELVIREL_ORC_2003 = iManagedComponent.defineAlert(AlertLevel.ERROR,
          WsAppServerAlertMessages.MISSING_CLASS_DEFINITION,
          WsAppServerAlertMessages.MISSING_CLASS_DEFINITION_DESC);
    }
  }
}
