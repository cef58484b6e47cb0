package com.melvirel.cpc.bsf.query.xqy;

import java.util.Date;

/**
 * Interface for a class that is used to "walk" over the <em>result</em> of a XQY Service call.
 */
public interface XqyResultSet
{

	/* ************************************************************************** */
	/* Public Methods                                                             */
	/* ************************************************************************** */

	/**
	 * Get a String object from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. if the underlying value is null, <B>null</B> is returned.        
	 */
	public String getString(String columnName);
	/**
	 * Get a boolean from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. false is returned if the underlying value is null.       
	 */
	public boolean getBoolean(String columnName);
	/**
	 * Get a short from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. 0 is returned if the underlying value is null.       
	 */
	public short getShort(String columnName);
	/**
	 * Get a integer from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. 0 is returned if the underlying value is null.       
	 */
	public int getInt(String columnName);
	/**
	 * Get a long from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. 0 is returned if the underlying value is null.       
	 */
	public long getLong(String columnName);
	/**
	 * Get a float from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. 0 is returned if the underlying value is null.       
	 */
	public float getFloat(String columnName);
	/**
	 * Get a double from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. 0 is returned if the underlying value is null.       
	 */
	public double getDouble(String columnName);
	/**
	 * Get a date from the named column. 
	 *
	 * @param columnName The name of the column whose data is requested.
	 *
	 * @return  The column value. null is returned in case of a null pointer in the result set.       
	 */
	public Date getDate(String columnName);

	/**
	 * Get the <em>dataset</em> node in the result of the XQY Service call.
	 *
	 * @return  The <em>dataset</em> node.
	 */
	public int getDatasetNode();

	/**
	 * Moves to the next row.
	 *
	 * @return  true if moving to the next row was successful, otherwise false.
	 *
	 * @exception XqyException Is thrown  when errors are detected while reading the data.
	 */
	public boolean next() throws XqyException;
}
