package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmView;
import com.eibus.xml.nom.Find;

import java.util.Hashtable;

/**
 * The RepositoryView class reads a view from a XML document whose root is &lt;view&gt;. The view
 * element holds the name of the view and the content of its root view class (derived class,
 * attributes, associations and methods); further view classes of the view are nested as
 * &lt;classes&gt;&lt;class&gt; or &lt;viewclass&gt; elements, each with a &lt;name&gt; and an
 * optional &lt;type&gt; (derived, query, custom, utility or inherits; default derived).
 * <p>
 * Views stored as &lt;class&gt; with a view class type are read by RepositoryClass.
 * </p>
 */
public class RepositoryView extends RepositoryRoot
{
    private static final String MATCH_VIEW_CLASSES = "fChild<classes><class>";
    private static final String MATCH_VIEW_CLASS = "fChild<viewclass>";

    private static final String PROP_CLASS_TYPE = "type";

    /** Class type of a view class derived from another class. */
    private static final int TYPE_DERIVED = 2;

    // Maps the view class types to their names
    private static final Hashtable s_mapClassType = new Hashtable();
    static
    {
        addMap(s_mapClassType, TYPE_DERIVED, "derived");
        addMap(s_mapClassType, 3, "query");
        addMap(s_mapClassType, 4, "custom");
        addMap(s_mapClassType, 5, "utility");
        addMap(s_mapClassType, 6, "inherits");
    }

    private CcmView m_view;

    /**
     * Creates a new RepositoryView object: reads the view and adds it to the package.
     *
     * @param viewXML XML that contains a view definition.
     * @param ccmPackage The package the view belongs to.
     * @param repository The repository instance.
     *
     * @throws RepositoryException on errors.
     */
    public RepositoryView(int viewXML, CcmPackage ccmPackage, RepositoryReader repository)
    {
        super(viewXML);

        String name = getValue(PROP_NAME, viewXML);

        if ((name == null) || (name.length() == 0))
        {
            throw new RepositoryException("View without name in package '" + 
                                          ccmPackage.getName() + "'");
        }

        m_view = new CcmView();
        m_view.setName(name);
        m_view.setPackage(ccmPackage);
        ccmPackage.addOwnedElement(m_view);

        // the root view class has the name of the view
        RepositoryClass.handleViewClass(m_view, viewXML, TYPE_DERIVED, name, repository);

        handleViewClasses(Find.match(viewXML, MATCH_VIEW_CLASSES), repository);
        handleViewClasses(Find.match(viewXML, MATCH_VIEW_CLASS), repository);
    }

    /**
     * Read the nested view classes.
     *
     * @param viewClasses The view class elements.
     * @param repository The repository instance.
     */
    private void handleViewClasses(int[] viewClasses, RepositoryReader repository)
    {
        for (int i = 0; i < viewClasses.length; i++)
        {
            int viewClassXML = viewClasses[i];
            int viewClassType = mapToInt(s_mapClassType, getValue(PROP_CLASS_TYPE, viewClassXML),
                                         TYPE_DERIVED);

            RepositoryClass.handleViewClass(m_view, viewClassXML, viewClassType, null, repository);
        }
    }
}
