package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfInvalidUIDException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;

/**
 * A UID built from the class name and the values of a set of attributes.
 */
public class PersistentUID implements BusObjectUID
{
    /** The UID. */
    private String m_uid;

    /**
     * Instantiates a new persistent uid.
     * Creates a persistent UID for the parsed object.<br>
     * The attribute values will be used in the UID.
     * @param object to be parsed.
     * @param attribute the attributes to be used in the UID
     */
    public PersistentUID(BusObject object, String[] attribute)
    {
        // Values are read from the object's data node, so a missing source object cannot be
        // allowed.
        if (object == null)
        {
            BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID must have a source object defined");
            exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_MUST_HAVE_SOURCE_OBJECT);
            throw exception;
        }
        if ((attribute == null) || (attribute.length == 0))
        {
            BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID must have 1 or more attributes defined");
            exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_MUST_HAVE_ONE_OR_MORE_ATTRIBUTES);
            throw exception;
        }
        StringBuffer sb = new StringBuffer();
        // The UID format is ClassName:value1&value2. For example, class com.x.Order with
        // attributes id=42 and line=7 gives "com.x.Order:42&7".
        appendHeader(sb, object.getClass());

        int obj = object._getObjectData();
        int i;
        for (i = 0; i < attribute.length; i++)
        {
            String attr = attribute[i];
            // Null or empty values are refused, so every position in the UID holds a non-empty
            // value.
            if (isNullElement(obj, attr))
            {
                BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID element '" + attr
                        + "' has value 'null'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_ELEMENT_HAS_NULL_VALUE, attr);
                throw exception;
            }
            String value = attributeToString(obj, attr);
            // Attribute names are not written, so the order of the attributes array decides which
            // UID results.
            appendElement(sb, attr, value, (i >= (attribute.length - 1)));
        }
        m_uid = sb.toString();
    }

    /**
     * Instantiates a new persistent uid.
     * @param pUID uid in a String Format
     */
    public PersistentUID(String pUID)
    {
        // Any non-empty string is accepted as is; its format is not checked.
        if ((pUID == null) || (pUID.length() == 0))
        {
            BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID must have a value with length > 0");
            exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_LENGTH_MUST_BE_GREATER_THAN_ZERO);
            throw exception;
        }
        m_uid = pUID;
    }

    /** {@inheritDoc} */
    @Override
	public String getValue()
    {
        return m_uid;
    }

    /**
     * Helper method that creates a UID instance for the given object and attributes.
     * <B>Note:</B> 'values' array should be of equal length as the 'attributes' array.
     * @param clazz bus object characteristic.
     * @param attributes bus object characteristic.
     * @param values bus object characteristic.
     * @return BusObjectUID interface.
     */
    public static BusObjectUID makeUID(Class clazz, String[] attributes, String[] values)
    {
        StringBuffer sb = new StringBuffer();
        appendHeader(sb, clazz);
        // values must have at least as many entries as attributes, or indexing throws. Empty
        // attributes give just "ClassName:".
        for (int i = 0; i < attributes.length; i++)
        {
            // The last element gets no trailing "&". A single attribute gives "ClassName:value".
            appendElement(sb, attributes[i], values[i], (i >= (attributes.length - 1)));
        }
        return new PersistentUID(sb.toString());
    }

    /**
     * Maps values in a source bus object into a new UID for an
     * object of the parsed class name. The source-object
     * attributes are used as values for the new UID.
     * @param source the source BusObject
     * @param srcAttr the source attributes
     * @param target the target class
     * @param trgAttr the target attributes
     * @return the uid
     */
    public static BusObjectUID makeRelatedUID(BusObject source, String[] srcAttr, Class target, String[] trgAttr)
    {
        if (source == null)
        {
            BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID must have a source object defined");
            exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_MUST_HAVE_SOURCE_OBJECT);
            throw exception;
        }
        // Both arrays must be non-empty and of equal length, so each source value fills one target
        // position.
        if ((trgAttr == null) || (trgAttr.length == 0) || (srcAttr == null) || (srcAttr.length == 0))
        {
            BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID must have 1 or more attributes defined");
            exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_MUST_HAVE_ONE_OR_MORE_ATTRIBUTES);
            throw exception;
        }
        if (srcAttr.length != trgAttr.length)
        {
            BsfInvalidUIDException exception = new BsfInvalidUIDException("Attribute mismatch in BusObjectUID definition");
            exception.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_MISMATCH_IN_BUSOBJECT_UID_DEFINITION);
            throw exception;
        }
        StringBuffer sb = new StringBuffer();
        // The header names the target class while the values come from the source. The result can
        // therefore equal a UID built directly on a target object with the same values.
        appendHeader(sb, target);

        String value;
        int obj = source._getObjectData();
        int i;
        for (i = 0; i < srcAttr.length; i++)
        {
            String attr = srcAttr[i];
            if (isNullElement(obj, attr))
            {
                BsfInvalidUIDException exception = new BsfInvalidUIDException("PersistentUID element '" + attr
                        + "' has value 'null'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.PERSISTENTUID_ELEMENT_HAS_NULL_VALUE, attr);
                throw exception;
            }
            value = attributeToString(obj, attr);
            // trgAttr only sets the count, since appendElement ignores the name.
            appendElement(sb, trgAttr[i], value, (i >= (trgAttr.length - 1)));
        }
        return new PersistentUID(sb.toString());
    }

    /**
     * Append the UID ClassName header to the StringBuffer.
     * @param sb to be concatenated.
     * @param clazz to be appended.
     */
    private static void appendHeader(StringBuffer sb, Class clazz)
    {
        sb.append(clazz.getName());
        sb.append(':');
    }

    /**
     * Append element to the StringBuffer.
     * @param sb to be concatenated.
     * @param attributeName not used.
     * @param attributeValue to be concatenated.
     * @param isLast whether this element is the last.
     */
    private static void appendElement(StringBuffer sb, String attributeName, String attributeValue, boolean isLast)
    {
        // The value is appended as is, with no escaping.
        sb.append(attributeValue);
        if (!isLast)
        {
            sb.append("&");
        }
    }

    /**
     * Checks whether the attribute has null or empty values.
     * @param objectData the object data node.
     * @param attribute the attribute to check.
     * @return boolean UID attributes contain null or empty values.
     */
    private static boolean isNullElement(int objectData, String attribute)
    {
        String attr = attributeToString(objectData, attribute);
        // An empty string counts as null, so a blank attribute cannot form part of a UID.
        return ((attr == null) || (attr.length() == 0));
    }

    /**
     * Attribute to string.
     * @param objectData to be converted to string.
     * @param attribute to be converted to string.
     * @return String with data element.
     */
    private static String attributeToString(int objectData, String attribute)
    {
        return Node.getDataElement(objectData, attribute, null);
    }

    /** {@inheritDoc} */
    @Override
	public boolean equals(Object other)
    {
        // An exact class match is required, so a different BusObjectUID type with the same value
        // is not equal.
        if (other == null || !(other.getClass().equals(this.getClass())))
            return false;

        return ((BusObjectUID) other).getValue().equals(this.getValue());
    }

    /** {@inheritDoc} */
    @Override
	public int hashCode()
    {
        // The hash comes from the same value that equals compares, so equal UIDs hash the same.
        return this.getValue().hashCode();
    }

    /** {@inheritDoc} */
    @Override
	public String toString()
    {
        // The "PersistentUID:" prefix appears only here, not in getValue().
        return "PersistentUID:" + m_uid;
    }
}
