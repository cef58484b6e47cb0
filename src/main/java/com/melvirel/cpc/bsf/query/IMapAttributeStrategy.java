package com.melvirel.cpc.bsf.query;

/**
 * This interface defines the resposibilities for the types that map an attribute to a column and vv.
 */
public interface IMapAttributeStrategy
{
    /**
     * Returns the column name that is used to store a value of the given attribute name.
     */
    String getColumnName(String s);

    /**
     * Returns the attributename that hold the values of the given columnname.
     */
    String getAttributeName(String s);

    /**
     * Returns the tablename that hold the data of this mapped class.
     */
    String getTableName();

    /**
     * Returns the classname that is mapped on this class mapping.
     */
    String getClassName();
}
