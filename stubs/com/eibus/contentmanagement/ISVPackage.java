// Stand-in for the host platform's ISV package: the package whose content items the content
// manager is loading. The loaders only receive it as a parameter and never look into it, so the
// name it is made with is not kept.
package com.eibus.contentmanagement;

public class ISVPackage
{
    public ISVPackage(String name)
    {
    }
}
