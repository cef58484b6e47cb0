package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;

/**
 * The RepositoryType class provides utility methods to read from and write to a XML document
 * containing Type definitions. These utility methods do not deal with the IO of XML files, only with
 * the content of these files.
 *
 */
public class RepositoryType extends RepositoryRoot
{
    // element names
    /** Element holding the type name. */
    public static final String NODE_TYPE = "type";

    // attribute names
    /** The Attribute name used to store the multiplicity. */
    public static final String ATTR_MULTIPLICITY = "occ";

    /** Single value. */
    public static final String ATTR_MULTIPLICITY_SINGLE = "1";

    /** Any number of values. */
    public static final String ATTR_MULTIPLICITY_MULTIPLE = "*";

    private static final String PROP_TYPE = "type";
    
    /**
     * Current separator between package and class name, as in "Sales::Order". The dot form is
     * still accepted when reading.
     */
    private static final String PACKAGE_SEPARATOR = "::";
    private static final String PACKAGE_SEPARATOR_OLD = ".";

    /**
     * Return a Type that maybe has not yet been loaded, but is known by the Backend.
     *
     * @param typeName Name of type to be loaded (one of predefined standard types).
     * @param repository The repository instance.
     *
     * @return The standard type.
     */
    public static ICcmClassifier getStandardType(String typeName, RepositoryReader repository)
    {
        return StandardTypes.getType(typeName, repository);
    }

    /**
     * Get information on a Type described by a string.
     *
     * @param typeName Name of type to be loaded (one of predefined standard types).
     * @param ccmPackage If relative notation is used, this is the package in which should be looked
     *        for. However, fully specified packages, like MyPackage::MyClass is also possible, then
     *        the packagename in here is not used.
     * @param repository the RepositoryReader used to load the type.
     *
     * @return Classifier that corresponds to this type.
     */
    public static ICcmClassifier getTypeByName(String typeName, ICcmPackage ccmPackage,
                                               RepositoryReader repository)
    {
        // Standard types take precedence. A standard type name is never looked up in a package,
        // even if a package class has the same name.
        ICcmClassifier type = getStandardType(typeName, repository);

        if (type != null)
        {
            return type;
        }
        else
        {
            return getClassByName(typeName, ccmPackage, repository);
        }
    }

    /**
     * Find a class or view by name, loading its package if needed.
     *
     * @param typeName The type name, optionally qualified with a package name.
     * @param ccmPackage The package used for unqualified names.
     * @param repository The repository used to load packages.
     *
     * @return The classifier for the type.
     */
    public static ICcmClassifier getClassByName(String typeName, ICcmPackage ccmPackage,
                                                RepositoryReader repository)
    {
        // pos > 0 requires a non-empty package part. A leading "::" falls through to the dot
        // check.
        int pos = typeName.indexOf(PACKAGE_SEPARATOR);

        String className;
        String packageName;
        
        if (pos > 0)
        {
            className = typeName.substring(pos + PACKAGE_SEPARATOR.length());
            packageName = typeName.substring(0, pos);
        }
        else
        {
            // The dot form splits at the last dot, so "a.b.C" gives package "a.b" and class "C".
            // The "::" form splits at the first separator, so "a::b::C" gives package "a" and
            // class "b::C".
            pos = typeName.lastIndexOf(PACKAGE_SEPARATOR_OLD);

            if (pos > 0)
            {
                className = typeName.substring(pos + PACKAGE_SEPARATOR_OLD.length());
                packageName = typeName.substring(0, pos);
            }
            else
            {
                className = typeName;
                packageName = null;
            }
        }

        if ((packageName == null) && (ccmPackage == null))
        {
            RepositoryException exception = new RepositoryException("Could not find type '" + 
                                                                    typeName + "' (no package specified)");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NO_PACKAGE_SPECIFIED, 
                                            typeName);
            throw exception;
        }
        else if ((ccmPackage == null) ||
            ((packageName != null) && !packageName.equals(ccmPackage.getName())))
        {
            // if provided package different or no package
            // provided try to load
            try
            {
                // packageName is never null here. This branch is reached when no current package
                // is given, or when a qualified name names another package. Any failure is wrapped
                // together with the type name.
                ccmPackage = repository.getPackage(packageName);
            }
            catch (Throwable t)
            {
                RepositoryException exception = new RepositoryException("Could not find/load package '" + 
                                                                        packageName + "' (for type '" + typeName + 
                                                                        "')", t);
                exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_LOAD_PACKAGE_FOR_TYPE,
                                                packageName, typeName);
                throw exception;
            }
        }

        if (ccmPackage != null)
        {
            // check that the type really exists in the (root) package
            ICcmModelElement model = ccmPackage.getOwnedElement(className, null);

            // A view name resolves to its root view class, so a view can be used wherever a type
            // is expected.
            if (model instanceof ICcmClassifier)
            {
                return (ICcmClassifier) model;
            }
            else if (model instanceof ICcmView)
            {
                return ((ICcmView) model).getRootViewClass();
            }
        }
        
        // could not find type
        RepositoryException exception = new RepositoryException("Could not find type in " + 
                                                                typeName);
        exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_FIND_TYPE, typeName,
                                        ccmPackage.getName());
        throw exception;
    }

    /**
     * Create a Multiplicity instance for CCM based on the XML multiplicity attribute.
     *
     * @param occ Multiplicity attribute value.
     *
     * @return The corresponding CcmMultiplicityRange.
     */
    public static ICcmMultiplicityRange getMultiplicity(String occ)
    {
        ICcmMultiplicityRange multiplicity = null;

        // Anything other than "*" reads as 0..1, including a missing attribute and "1".
        if (occ == null)
        {
            multiplicity = CcmMultiplicityRange.MULTIPLICITY_0_1;
        }
        else
        {
            multiplicity = ATTR_MULTIPLICITY_MULTIPLE.equals(occ)
                           ? CcmMultiplicityRange.MULTIPLICITY_0_N
                           : CcmMultiplicityRange.MULTIPLICITY_0_1;
        }

        return multiplicity;
    }

    /**
     * Adds the multiplicity attribute to a node if the multiplicity is unbounded.
     *
     * @param multiplicity The multiplicity to write.
     * @param typeNode The type node to add the attribute to.
     */
    public static void setMultiplicity(ICcmMultiplicityRange multiplicity, int typeNode)
    {
        // Only unbounded multiplicities add the attribute. A bounded one leaves the node
        // unchanged, and getMultiplicity reads that back as 0..1.
        if ((multiplicity != null) && multiplicity.isUnlimitedUpperBound())
        {
            Node.setAttribute(typeNode, ATTR_MULTIPLICITY, ATTR_MULTIPLICITY_MULTIPLE);
        }
    }

    /**
     * Initialize type attributes for writing from a CCM Classifier.
     *
     * @param type The type to write.
     * @param multiplicity The multiplicity to write, may be null.
     * @param parentNode The node the type element goes into.
     * @param ownerPackage The package of the owning element.
     */
    public static void writeTypeToXML(ICcmClassifier type, ICcmMultiplicityRange multiplicity,
                                      int parentNode, ICcmPackage ownerPackage)
    {
        // When there is no type, no type element is written at all.
        if (type == null)
        {
            return;
        }

        // types outside the std package and the owner package get a packaged name
        ICcmPackage packageOfType = Helper.getPackageOfClassifier(type);
        String typeName;

        // Example: with owner package "Sales", a type Order in "Sales" is written as "Order", and
        // one in "Billing" as "Billing::Order". Types in std are always unqualified. The owner
        // package is compared by identity, not by name.
        if ((packageOfType != null) && !"std".equals(packageOfType.getName()) &&
                (packageOfType != ownerPackage))
        {
            typeName = getPackagedName(type);
        }
        else
        {
            typeName = type.getName();
        }

        int typeNode = Node.createTextElement(NODE_TYPE, typeName, parentNode);

        if (multiplicity != null)
        {
            // Unlike setMultiplicity, this writes a bounded multiplicity explicitly as "1".
            putAttrValue(ATTR_MULTIPLICITY,
                         multiplicity.isUnlimitedUpperBound() ? ATTR_MULTIPLICITY_MULTIPLE
                                                              : ATTR_MULTIPLICITY_SINGLE,
                         typeNode);
        }
    }

    /**
     * Return the name of transmitted type. The name is package specified and can be parsed by the
     * backend.
     *
     * @param type The type to name.
     *
     * @return The packaged type name.
     */
    public static String getPackagedName(ICcmClassifier type)
    {
        // Always uses "::", so getClassByName reads these names in its first branch.
        return type.getPackage().getName() + PACKAGE_SEPARATOR + type.getName();
    }
}
