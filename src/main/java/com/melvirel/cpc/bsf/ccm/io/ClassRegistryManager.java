package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class ClassRegistryManager {

    /**
     * The path to store class registry files
     */
    static final String CLS_REG_PATH = EIBProperties.getInstallDir() +
            File.separatorChar + "bsf" + File.separatorChar + "runtime" + File.separatorChar + "classmap";
    /**
     * The file extension
     */
    static final String CLS_REG_FILE_EXT = ".cmx";

    /**
     * Return all available classRegistry names.
     *
     * @return the file names in the class registry directory
     */
    public static String[] getClassRegistries() {
        // Names come back with the file extension still attached. File.list returns null when the
        // directory is missing or cannot be read.
        return new File(CLS_REG_PATH).list();
    }

    /**
     * Get the classRegistry named 'registryName' into 'doc', and return the node representing the classRegistry.
     *
     * @param doc         the document
     * @param registryName the classRegistry name
     * @return the class registry, or 0 if loading or validating it failed
     */
    public static int getClassRegistry(Document doc, String registryName) {
        int clsregNode = 0;
        File clsregFile = getRegistryFile(registryName);
        String clsregFileName = clsregFile.getPath();
        // A missing file throws, while a load or validation failure returns 0. Callers must handle
        // both outcomes.
        if (clsregFile.exists()) {
            try {

                // Any exception from here on is swallowed as 0. That includes the empty-node and
                // wrong-root exceptions thrown by validateClassRegistry.
                clsregNode = doc.load(clsregFileName);
                if (!validateClassRegistry(registryName, clsregNode)) {
                    // The loaded node is freed before returning 0, so the caller never gets a node
                    // that failed validation.
                    Node.delete(clsregNode);
                    return 0;
                }
                return clsregNode;

            } catch (Exception e) {
                return 0;
            }
        } else {
            BsfRuntimeException elmx = new BsfRuntimeException(
                    "Class registry not found : " + registryName);
            elmx.setLocalizableMessage(
                    WsAppServerAlertMessages.CLASS_REGISTRY_NOT_FOUND, registryName);
            throw elmx;
        }
    }

    /**
     * Update the specified classRegistry using the node 'elmNode', and return the node representing the
     * class registry. The file is only written when the node passes validation.
     *
     * @param registryName the class registry name
     * @param elmNode the class registry definition node
     * @return the copy of input node
     */
    public static int updateClassRegistry(String registryName,
                                          int elmNode) {
        // This throws before anything is written when the name is null or resolves outside the
        // registry directory.
        String clsregFile = getRegistryFile(registryName).getPath();

        try {
            // When validation fails, nothing is written and nothing is thrown. The problems are
            // only recorded as error children of elmNode.
            if (validateClassRegistry(registryName, elmNode)) {
                Node.writeToFile(elmNode, 0, clsregFile, 1);
            }
        } catch (BsfRuntimeException elmx) {
            // Rethrown as-is so validation's own localized message is not replaced by the generic
            // update failure.
            throw elmx;
        } catch (Exception e) {
            BsfRuntimeException elmx = new BsfRuntimeException(
                    "Failed to update class registry : " + registryName);
            elmx.setLocalizableMessage(
                    WsAppServerAlertMessages.FAILED_TO_UPDATE_CLASS_REGISTRY, registryName);
            throw elmx;
        }

        // A duplicate is returned whether or not the file was written. It carries any error
        // elements and namespace text that validation added.
        return Node.duplicate(elmNode);
    }

    /**
     * Delete the class registry file.
     *
     * @param regName the name of the class registry to be removed
     * @return <code>true</code> for successful delete, <code>false</code> otherwise
     */
    public static boolean deleteClassRegistry(String regName) {
        File clsregFile = getRegistryFile(regName);
        if (clsregFile.exists()) {
            // A failed delete returns false, whereas a missing file throws.
            return clsregFile.delete();
        } else {
            BsfRuntimeException elmx = new BsfRuntimeException(
                    "Class registry not found : " + regName);
            elmx.setLocalizableMessage(
                    WsAppServerAlertMessages.CLASS_REGISTRY_NOT_FOUND, regName);
            throw elmx;
        }
    }

    /**
     * The helper method to get the class registry full file name
     *
     * @param registryName class registry name without extent
     * @return The full class registry name
     */
    private static String getFileName(String registryName) {
        // For example, "orders" becomes CLS_REG_PATH + separator + "orders.cmx".
        return CLS_REG_PATH + File.separatorChar + registryName + CLS_REG_FILE_EXT;
    }

    /**
     * Returns the class registry file, which must lie inside the class registry directory.
     *
     * @param registryName class registry name without extent
     * @return The class registry file
     */
    private static File getRegistryFile(String registryName) {
        File file = new File(getFileName(registryName));
        try {
            // The trailing separator stops a sibling directory such as "classmap2" from passing
            // the prefix test. Canonical paths resolve "..", so names that climb out are rejected.
            String basePath = new File(CLS_REG_PATH).getCanonicalPath() + File.separator;
            if (registryName != null && file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            // handled below
        }
        // Every rejection, including an IOException while resolving paths, is reported as "not
        // found".
        BsfRuntimeException elmx = new BsfRuntimeException(
                "Class registry not found : " + registryName);
        elmx.setLocalizableMessage(
                WsAppServerAlertMessages.CLASS_REGISTRY_NOT_FOUND, registryName);
        throw elmx;
    }

    /**
     * Does the validation on the classregistry, returns true if the classregistry is ok, returns false for error
     * scenarios. Also adds any errors to the given classRegistry node.
     *
     * @param clsregName the classRegistry name
     * @param clsregNode the class registry node
     */
    public static boolean validateClassRegistry(String clsregName, int clsregNode) {
        // Structural problems throw, and a missing namespace returns at once. Other problems are
        // counted so that every class gets its error elements before the result is decided.
        int errCount = 0;

        // The total classreg node cannot be empty.
        if (clsregNode == 0) {
            BsfRuntimeException elmx = new BsfRuntimeException(
                    "Class registry can not be empty : " + clsregName);
            elmx.setLocalizableMessage(
                    WsAppServerAlertMessages.CLASS_REGISTRY_CANNOT_BE_EMPTY, clsregName);
            throw elmx;
        }

        // The root node always should have tagname as 'classregistry'
        String rootTagname = Node.getName(clsregNode);
        if (!"classregistry".equals(rootTagname)) {
            BsfRuntimeException elmx = new BsfRuntimeException(
                    "Class registry root tag should be 'classregistry'");
            elmx.setLocalizableMessage(
                    WsAppServerAlertMessages.INVALID_CLASS_REGISTRY_ROOT_TAG);
            throw elmx;
        }

        // A class registry should always have a 'namespace' node.
        int nsElm = Find.firstMatch(clsregNode,
                "<classregistry><namespace>");
        if (nsElm == 0) {
            setError(clsregNode, "classregistry must have a namespace node");
            return false;
        }

        // A namespace node cannot have an empty value
        String ns = Node.getDataWithDefault(nsElm, "");
        if ("".equals(ns) || null == ns) {
            setError(nsElm, "namespace cannot be empty");
            errCount++;
        }

        // the unique identifier of a class is the combination of namespace and tagname
        // Keep track of all unique class identifiers using the variable "uniqueIds"
        // below.
        int clsElm = Find.firstMatch(clsregNode,
                "<classregistry><class>");
        if (clsElm == 0) {
            return true;
        }
        Vector<String> uniqueIds = new Vector<String>(50);
        do {
            // The classes should either use the global namespace as specified at the top, or
            // include their own namespace which will be different and used to uniquely identify
            // that particular class
            String tagname = Node.getDataElement(clsElm, "tag", "");
            if ("".equals(tagname) || null == tagname) {
                setError(clsElm, "tagname cannot be empty");
                errCount++;
            }
            String usedNS = "";
            // A class-level namespace overrides the top-level one for the uniqueness key.
            nsElm = Find.firstMatch(clsElm, "<class><namespace>");
            if (nsElm > 0) {
                usedNS = Node.getDataWithDefault(nsElm, "");
                if ("".equals(usedNS) || null == usedNS) {
                    // Validation mutates the node: an empty class namespace is filled with the
                    // top-level value. An update then writes that value to the file.
                    Node.getDocument(nsElm).createText(ns, nsElm);
                    usedNS = ns;
                }
            } else {
                usedNS = ns;
            }

            int classNameElm = Find.firstMatch(clsElm,
                    "<class><classname>");
            String classname = Node.getDataWithDefault(classNameElm, "");
            if ("".equals(classname) || null == classname) {
                setError(clsElm, "classname can not be empty");
                errCount++;
            }

            // For example, namespace "urn:a" and tag "Order" give the key "urn:a:Order".
            String uId = usedNS + ":" + tagname;

            // new Boolean(String) is true only for "true", ignoring case. Any other value,
            // including the default, counts as not inner.
            boolean isInner = new Boolean(Node.getDataWithDefault(
                    Find.firstMatch(clsElm, "<class><innerclass>"),
                    "false"));
            // inner classes are skipped in the unique check
            if (!isInner) {
                // The first class with a key is accepted, and only later ones are marked as
                // duplicates.
                if (uniqueIds.contains(uId)) {
                    setError(clsElm,
                            "duplicate entries not allowed for the same namespace and tagname combination");
                    errCount++;
                } else {
                    uniqueIds.add(uId);
                }
            }
        } while ((clsElm = Node.getNextElement(clsElm)) > 0);

        // Final check on errors
        if (errCount == 0)
            return true;
        return false;
    }

    /**
     * Each call appends another error element as the last child, so validating the same node twice
     * repeats the errors.
     */
    private static void setError(int clsNode, String error) {
        int errNode = Node.getDocument(clsNode).createTextElement(
                "error", error);
        Node.appendToChildren(errNode, clsNode);
    }
}
