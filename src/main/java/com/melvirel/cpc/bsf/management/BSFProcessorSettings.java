/*
 * Declares a class with no fields or methods of its own.
 */
package com.melvirel.cpc.bsf.management;

public class BSFProcessorSettings
{

}
