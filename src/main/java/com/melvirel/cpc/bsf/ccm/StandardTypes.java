package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPrimitive;
import com.melvirel.cpc.bsf.types.UnsignedByte;

import java.util.HashMap;
import java.util.Map;

/**
 * The StandardTypes class holds the package 'std' with the primitive (built-in) types a model can
 * use, like string, i4 and dateTime. The types are created once and registered with every
 * RepositoryReader, so that they can be referred to by name from attributes, parameters and
 * return types.
 *
 */
public class StandardTypes
{
    /** Name of the package holding the standard types. */
    private static final String PACKAGE_NAME = "std";

    /** Prefix of the SOAP names of the standard types (prefix:isoName). */
    private static final String SOAP_PREFIX = "xsd:";

    /**
     * A single package instance is built once at class initialization. Every reader gets this same
     * instance.
     */
    private static final CcmPackage s_package = new CcmPackage();

    /** Maps the type names (and the accepted aliases) to the primitives. */
    private static final Map s_types = new HashMap();

    /**
     * An alias has to follow the type it names, because addAlias looks the type up at that moment.
     * An alias to an unknown name would store null.
     */
    static
    {
        s_package.setName(PACKAGE_NAME);
        // no java package, otherwise the java name of the types would become std.int
        s_package.setJavaName("");

        // text
        addType("string",     "java.lang.String", ICcmPrimitive.CATEGORY_TEXT, ICcmPrimitive.SUBCATEGORY_VARIABLE_LENGTH);
        addType("guid",       "java.lang.String", ICcmPrimitive.CATEGORY_TEXT, ICcmPrimitive.SUBCATEGORY_FIXED_LENGTH);
        // raw data
        addType("bin.base64", "java.lang.String", ICcmPrimitive.CATEGORY_RAW_DATA, ICcmPrimitive.SUBCATEGORY_LARGE_LENGTH);
        // numbers
        addType("i1",         "byte",   ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_SIGNED_INTEGER);
        addType("i2",         "short",  ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_SIGNED_INTEGER);
        addType("i4",         "int",    ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_SIGNED_INTEGER);
        addType("i8",         "long",   ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_SIGNED_INTEGER);
        addType("ui1",        UnsignedByte.CLASS, ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_UNSIGNED_INTEGER);
        // Unsigned types use a wider signed Java type where needed. ui2, which runs up to 65535,
        // does not fit a short, and ui4 likewise uses long.
        addType("ui2",        "int",    ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_UNSIGNED_INTEGER);
        addType("ui4",        "long",   ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_UNSIGNED_INTEGER);
        addType("ui8",        "long",   ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_UNSIGNED_INTEGER);
        addType("r4",         "float",  ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_FLOATING_POINT);
        addType("r8",         "double", ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_FLOATING_POINT);
        addType("cy",         "double", ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_MONEY);
        addType("number",     "double", ICcmPrimitive.CATEGORY_NUMERIC, ICcmPrimitive.SUBCATEGORY_DECIMAL);
        // logical and temporal
        addType("boolean",    "boolean", ICcmPrimitive.CATEGORY_LOGICAL, ICcmPrimitive.SUBCATEGORY_TRUE_FALSE);
        addType("dateTime",   "java.util.Date", ICcmPrimitive.CATEGORY_TEMPORAL, ICcmPrimitive.SUBCATEGORY_DATE_TIME);
        addType("date",       "java.sql.Date", ICcmPrimitive.CATEGORY_TEMPORAL, ICcmPrimitive.SUBCATEGORY_DATE);
        // xml (a NOM node), without SOAP name: it is written as anyType
        CcmPrimitive xml = addType("xml", "int", ICcmPrimitive.CATEGORY_XML, 0);
        // addType always sets a SOAP name, here "xsd:xml", so it is cleared afterwards.
        xml.setSOAPName(null);
        // cursor parameter of the finder methods
        addType("cursor",     "com.melvirel.cpc.bsf.query.Cursor", ICcmPrimitive.CATEGORY_OTHER, 0);

        // names used by XML schema (see LoadXSD)
        addAlias("int",          "i4");
        addAlias("long",         "i8");
        addAlias("short",        "i2");
        addAlias("byte",         "i1");
        addAlias("unsignedInt",  "ui4");
        addAlias("float",        "r4");
        addAlias("double",       "r8");
        // decimal maps to r8 (double), not to the separate number type.
        addAlias("decimal",      "r8");
        addAlias("base64Binary", "bin.base64");
    }

    /**
     * Create a primitive type and add it to the std package.
     *
     * @param isoName The name of the type.
     * @param javaName The java type of attributes of this type.
     * @param category The category (see ICcmPrimitive).
     * @param subCategory The sub category (see ICcmPrimitive).
     *
     * @return The new primitive.
     */
    private static CcmPrimitive addType(String isoName, String javaName, int category,
                                        int subCategory)
    {
        CcmPrimitive primitive = new CcmPrimitive();
        primitive.setName(isoName);
        primitive.setJavaName(javaName);
        // For example, i4 gets the SOAP name "xsd:i4".
        primitive.setSOAPName(SOAP_PREFIX + isoName);
        primitive.setCategory(category);
        primitive.setTypeKind(subCategory);
        primitive.setPackage(s_package);
        s_package.addClass(primitive);
        s_types.put(isoName, primitive);

        return primitive;
    }

    /**
     * Make a standard type known under another name.
     *
     * @param alias The other name.
     * @param isoName The name of the standard type.
     */
    private static void addAlias(String alias, String isoName)
    {
        // The alias shares the same primitive instance, so the type's name is the target's.
        // Looking up "int" returns a type named "i4".
        s_types.put(alias, s_types.get(isoName));
    }

    /**
     * Register the std package with a repository reader.
     *
     * @param repository The repository reader.
     */
    public static void load(RepositoryReader repository)
    {
        repository.addPackage(s_package);
    }

    /**
     * Return the standard type with the given name.
     *
     * @param typeName The name of the type.
     * @param repository The repository instance.
     *
     * @return The type, or null if there is no standard type with that name.
     */
    public static ICcmClassifier getType(String typeName, RepositoryReader repository)
    {
        // The lookup is case-sensitive: "dateTime" is found but "datetime" is not. The repository
        // argument is not used.
        return (ICcmClassifier) s_types.get(typeName);
    }
}
