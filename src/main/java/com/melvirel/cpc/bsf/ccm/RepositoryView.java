package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmView;

/**
 * The RepositoryView class reads a view from a XML document whose root is &lt;view&gt;. The view
 * element holds the name of the view and the content of its root view class (derived class,
 * attributes, associations and methods).
 * <p>
 * Views stored as &lt;class&gt; with a view class type are read by RepositoryClass.
 * </p>
 */
public class RepositoryView extends RepositoryRoot
{
    /** Class type of a view class derived from another class. */
    private static final int TYPE_DERIVED = 2;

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

        CcmView view = new CcmView();
        view.setName(name);
        view.setPackage(ccmPackage);
        ccmPackage.addOwnedElement(view);

        // the root view class has the name of the view
        RepositoryClass.handleViewClass(view, viewXML, TYPE_DERIVED, name, repository);
    }
}
