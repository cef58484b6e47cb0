package com.melvirel.cpc.bsf.util;

import com.eibus.xml.nom.Document;

/**
 * Interface to be implemented for custom serialization of objects to SOAP
 *
 */
public interface ISOAPSerializer
{

   /**
    * SOAP serialize the specified object and append the result to the specified document.
    * 
    * @param obj the object to serialize.
    * @param doc the document to append the serialized object to.
    * 
    * @return the handle to the root element, 0 should be returned if the serializer appended no data to the
    *         document.
    */
   public int serialize(Object obj, Document doc);
}
