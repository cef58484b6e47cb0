/*
 * Holds code generation settings as public fields that callers set directly, with only Java's
 * defaults: null strings and false flags. toString lists every field as a "name = value" line.
 */
package com.melvirel.cpc.bsf.ccm.io;

public class CodeGenDetails {

    public String userName;
    public String sourceRootDir;
    public String outputRootDir;
    public boolean generateBaseClass;
    public boolean generateExtensionClass;
    public boolean overrideBaseClass;
    public boolean overrideExtensionClass;
    public boolean compileJavaCode;
    public boolean writeToZip;
    public boolean usePackageDirs;
    public boolean generateClassMap;

    @Override
    public String toString() {
        // The output begins with a newline, so userName is on the second line. A closing newline
        // follows the last field, and an unset string field prints as "null".
        String ret = "";
        ret += "\nuserName = " + userName;
        ret += "\nsourceRootDir = " + sourceRootDir;
        ret += "\noutputRootDir = " + outputRootDir;
        ret += "\ngenerateBaseClass = " + generateBaseClass;
        ret += "\ngenerateExtensionClass = " + generateExtensionClass;
        ret += "\noverrideBaseClass = " + overrideBaseClass;
        ret += "\noverrideExtensionClass = " + overrideExtensionClass;
        ret += "\ncompileJavaCode = " + compileJavaCode;
        ret += "\nwriteToZip = " + writeToZip;
        ret += "\nusePackageDirs = " + usePackageDirs;
        ret += "\ngenerateClassMap = " + generateClassMap;

        ret += "\n";
        return ret;
    }
}
