package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

public class Util {

  private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(Util.class);

  /**
   * Create a new related object based on the specified relation definition.
   * Returns null when the related class cannot be loaded
   * 
   * @param relInfo The relation definition
   * @return An object according to the relation definition
   */
  public static BusObject createRelatedObject(RelationInfo_Composite relInfo) {
    // Creates a transient object with no object manager.
    return createRelatedObject(relInfo, null, BusObjectConfig.TRANSIENT_OBJECT);
  }

  /**
   * Create a new related object based on the specified relation definition.
   * Returns null when the related class cannot be loaded
   * 
   * @param relInfo The relation definition
   * @param objectMode The new object mode
   * @return An object according to the relation definition
   */
  public static BusObject createRelatedObject(RelationInfo_Composite relInfo, BusObjectManager bom,
      int objectMode) {
    // Resolve the related class; it stays null if it cannot be loaded
        
    Class clazz = null;
    try { 
      clazz = relInfo.getRelatedClass();
    } catch (ClassNotFoundException e) {
      
      if(Logger.isEnabled(Severity.DEBUG)) {
        Logger.log(Severity.DEBUG, e.getMessage(), e);
      }
      
    }

    BusObject object = null;
    if (clazz != null) {
      BusObjectConfig boc = new BusObjectConfig(bom, 0, objectMode);
      object = BusObject.sys_createBusObject(clazz, boc);

    }
    return object;
  }

}
