/*
 * Wraps a fixed text as a string resource: getMessage returns the same text for every locale, the
 * identifier methods all return null, and the only locale offered is the system default.
 */
package com.melvirel.cpc.bsf.connector;

import com.eibus.localization.IStringResource;
import com.eibus.util.system.EIBProperties;

import java.util.Locale;

public class EchoStringResource implements IStringResource {

    private String string;
    
    public EchoStringResource(String string) {
        this.string = string;
    }

    public String getResourceContext() {
        return null;
    }

    public String getResourceID() {
        return null;
    }

    public String getFullyQualifiedResourceID() {
        return null;
    }

    public String getMessage(Locale locale) {
        return string;
    }

    public Locale[] getAvailableLocales() {
        return new Locale[] { EIBProperties.get_SystemDefaultLocale() };
    }

}
