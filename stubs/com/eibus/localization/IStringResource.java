// Stand-in for the host platform's string resource: a localizable text identified by an id
// inside a resource context (a message set).
package com.eibus.localization;

public interface IStringResource extends ILocalizableString
{
    String getResourceID();
}
