package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.ccm.RepositoryParameter;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;
import com.melvirel.cpc.bsf.model.ccm.ICcmStructuralFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmBehavioralFeature;
import com.melvirel.cpc.bsf.types.UnsignedByte;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Classes which extend this class may write different kinds of business object classes which
 * relate to a class, e.g. base or customized (extension) classes.
 */
public abstract class BusObjectClassWriter
{
    /**
     * The statement closure to be written with the expression that is being written.
     */
    private static final String EXPR_END_WITH_STMT_CLOSURE = "\");";
    /**
     * End quote followed by the end of the statement.
     */
    private static final String QUOTE_END_WITH_STMT_CLOSURE = "\";";
    /**
     * " and ".
     */
    private static final String STR_AND = " and ";
    /**
     * BusObjectIterator.
     */
    private static final String STR_BUS_OBJECT_ITERATOR = "BusObjectIterator";
    /**
     * return (.
     */
    private static final String RETURN_WITH_EXPRESSION = "return (";
    /**
     * .class);.
     */
    private static final String CLASS_EXTN_WITH_STMT_CLOSURE = ".class);";
    /**
     * public .
     */
    private static final String PUBLIC_MODIFIER = "public ";
    /**
     * v.setMaxValue.
     */
    private static final String VALIDATOR_SET_MAX_VALUE = "v.setMaxValue";
    /**
     * v.setMinValue.
     */
    private static final String VALIDATOR_SET_MIN_VALUE = "v.setMinValue";
    /**
     * //The following attributes needs to be initialized..
     */
    private static final String COMMENT_FOR_ATTRIBUTE_INITIALIZATION =
            "//The following attributes needs to be initialized.";
    /**
     * //User is advised to do any customization in the extension class.
     */
    private static final String COMMENT_FOR_CUSTOMIZATION_IN_THE_EXTENSION_CLASS =
            "//User is advised to do any customization in the extension class";
    /**
     * Base.
     */
    private static final String STR_BASE = "Base";
    /**
     * import com.melvirel.cpc.bsf.classinfo.AttributeInfo;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_CLASSINFO_ATTRIBUTE_INFO =
            "import com.melvirel.cpc.bsf.classinfo.AttributeInfo;";
    /**
     * import com.melvirel.cpc.bsf.classinfo.ClassInfo;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_CLASSINFO_CLASS_INFO =
            "import com.melvirel.cpc.bsf.classinfo.ClassInfo;";
    /**
     * import com.melvirel.cpc.bsf.listeners.initialize.*;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_LISTENERS_INITIALIZE_ALL_CLASSES =
            "import com.melvirel.cpc.bsf.listeners.initialize.*;";
    /**
     * import com.melvirel.cpc.bsf.listeners.constraint.*;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_LISTENERS_CONSTRAINT_ALL_CLASSES =
            "import com.melvirel.cpc.bsf.listeners.constraint.*;";
    /**
     * import com.melvirel.cpc.bsf.classinfo.*;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_CLASSINFO_ALL_CLASSES =
            "import com.melvirel.cpc.bsf.classinfo.*;";
    /**
     * import com.melvirel.cpc.bsf.busobject.AssociationQueryObject;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_ASSOCIATION_QUERY_OBJECT =
            "import com.melvirel.cpc.bsf.busobject.AssociationQueryObject;";
    /**
     * import com.melvirel.cpc.bsf.busobject.QueryObject;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_QUERY_OBJECT =
            "import com.melvirel.cpc.bsf.busobject.QueryObject;";
    /**
     * import com.melvirel.cpc.bsf.busobject.BusObjectIterator;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR =
            "import com.melvirel.cpc.bsf.busobject.BusObjectIterator;";
    /**
     * import com.melvirel.cpc.bsf.busobject.BusObjectConfig;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_CONFIG =
            "import com.melvirel.cpc.bsf.busobject.BusObjectConfig;";
    /**
     * import com.melvirel.cpc.bsf.listeners.constraint.IntegerNumberValidator;.
     */
    private static final String IMPORT_COM_MELVIREL_CPC_BSF_LISTENERS_CONSTRAINT_INTEGER_NUMBER_VALIDATOR =
            "import com.melvirel.cpc.bsf.listeners.constraint.IntegerNumberValidator;";
    /**
     * Spy category used for tracing.
     */
    private static final String SPY_CATEGORY_BSF = "BSF";
    /**
     * "true".
     */
    private static final String STR_TRUE = "true";
    /**
     * "false".
     */
    private static final String STR_FALSE = "false";
    /**
     * QueryObject.PARAM_BOOLEAN.
     */
    private static final String QUERY_OBJECT_PARAM_BOOLEAN = "QueryObject.PARAM_BOOLEAN";
    /**
     * QueryObject.PARAM_DATE.
     */
    private static final String QUERY_OBJECT_PARAM_DATE = "QueryObject.PARAM_DATE";
    /**
     * QueryObject.PARAM_STRING.
     */
    private static final String QUERY_OBJECT_PARAM_STRING = "QueryObject.PARAM_STRING";
    /**
     * QueryObject.PARAM_DOUBLE.
     */
    private static final String QUERY_OBJECT_PARAM_DOUBLE = "QueryObject.PARAM_DOUBLE";
    /**
     * QueryObject.PARAM_INT.
     */
    private static final String QUERY_OBJECT_PARAM_INT = "QueryObject.PARAM_INT";

    /**
     * Logger for this class.
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BusObjectClassWriter.class);

    /**
     * Maintains import declarations for the base class which needs to be written into the schema
     * class file
     */
    private TreeSet importDeclarationsForBase = new TreeSet<String>();

    /**
     * Maintains import declarations for the extension class which needs to be written into the
     * schema class file
     */
    private TreeSet importDeclarationsForExtn = new TreeSet<String>();

    /**
     * If methods are generated with this as body so that the programmer can modify it.
     */
    protected static final String TODO_IMPLEMENT = "// TODO implement body";

    /**
     * maps cdm element types to access function types.
     */
    private static Hashtable s_elementTypes = new Hashtable();

    /**
     * Maps WSAppServer - types to query types.
     */
    private static Hashtable s_type2queryType;

    /**
     * Maps schema type names to the wrapper class used for generated query parameter values. Types
     * without an entry, e.g. ui1, i1 and string, pass the value unwrapped.
     */
    private static Hashtable s_type2constructor;

    private static Hashtable s_type2defaultValue;

    /**
     * The main class we are generating java for.
     */
    private ICcmClass m_rootClass;

    /**
     * The file writer we are currently using.
     */
    private BsfFileWriter m_fileWriter;

    /**
     * The item where generation is based on.
     */
    private CodeGenDetails m_details;

    /**
     * The back end type that selects EISCustomBusObjectClassWriter and makes
     * composeMethodParameters always list the parameters.
     */
    private static final String TYPE_EIS = "EIS";

    // create mapping type schema to type created method for accessFunctions
    static {
        // Keys are Java type names, values the infix of the generated get<Name>Property call.
        // Types not listed use their own Java name.
        s_elementTypes.put("java.util.Date", "DateTimestamp");
        s_elementTypes.put("java.sql.Date", "SqlDate");
        s_elementTypes.put("java.lang.String", "String");
        s_elementTypes.put(UnsignedByte.CLASS, "Ui1");
    }

    /**
     * Mapping of schema types to queryTypes.
     */
    static {
        s_type2queryType = new Hashtable();

        // type2queryType throws for any type missing here, so a schema type used in a query
        // parameter needs an entry.
        s_type2queryType.put("ui1", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("ui2", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("ui4", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("ui8", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("i1", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("i2", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("i4", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("i8", QUERY_OBJECT_PARAM_INT);
        s_type2queryType.put("r4", QUERY_OBJECT_PARAM_DOUBLE);
        s_type2queryType.put("r8", QUERY_OBJECT_PARAM_DOUBLE);
        s_type2queryType.put("string", QUERY_OBJECT_PARAM_STRING);
        s_type2queryType.put("dateTime", QUERY_OBJECT_PARAM_DATE);
        // date maps to PARAM_STRING, unlike dateTime, which maps to PARAM_DATE.
        s_type2queryType.put("date", QUERY_OBJECT_PARAM_STRING);
        s_type2queryType.put("boolean", QUERY_OBJECT_PARAM_BOOLEAN);
        s_type2queryType.put("bin.base64", QUERY_OBJECT_PARAM_STRING);
        s_type2queryType.put("cy", QUERY_OBJECT_PARAM_DOUBLE);
        s_type2queryType.put("guid", QUERY_OBJECT_PARAM_STRING);
    }

    /**
     * Mapping of schema types to constructors.
     */
    static {
        s_type2constructor = new Hashtable();

        s_type2constructor.put("i2", "Short");
        s_type2constructor.put("i4", "Integer");
        s_type2constructor.put("ui2", "Integer");
        s_type2constructor.put("ui4", "Long");
        s_type2constructor.put("ui8", "Long");
        s_type2constructor.put("i8", "Long");
        s_type2constructor.put("r4", "Float");
        s_type2constructor.put("r8", "Double");
        s_type2constructor.put("cy", "Double");
        s_type2constructor.put("boolean", "Boolean");
    }

    /**
     * Mapping of schema types to java default values.
     */
    static {
        s_type2defaultValue = new Hashtable();

        s_type2defaultValue.put("ui1", "(byte)0");
        s_type2defaultValue.put("ui2", "(int)0");
        s_type2defaultValue.put("ui4", "(long)0");
        s_type2defaultValue.put("ui8", "(long)0");
        s_type2defaultValue.put("i2", "(short)0");
        s_type2defaultValue.put("i4", "(int)0");
        s_type2defaultValue.put("i8", "(long)0");
        s_type2defaultValue.put("r4", "(float)0");
        s_type2defaultValue.put("r8", "(double)0");
        s_type2defaultValue.put("cy", "(double)0");
        s_type2defaultValue.put("boolean", "false");
        s_type2defaultValue.put("xml", "(int) 0");
    }

    /**
     * Writer that handles a code generation task.
     * 
     * @param aClass the principal class to write the code for.
     * @param path The output directory.
     */
    public BusObjectClassWriter(ICcmClass aClass, String path)
    {
        m_rootClass = aClass;
        m_details = new CodeGenDetails();
        // sourceRootDir is the base that getFilePath extends with the package directories.
        m_details.sourceRootDir = path;
        m_details.usePackageDirs = false;
    }

    /**
     * Writer that handles a code generation task.
     * 
     * @param aClass the principal class to write the code for.
     * @param details The code generation details
     */
    public BusObjectClassWriter(ICcmClass aClass, CodeGenDetails details) {
        m_rootClass = aClass;

        // details is used as given. Its generate and override flags steer writeJavaClass and
        // getFileNameToWrite.
        m_details = details;
    }

    /**
     * Writes a base class.
     * 
     * @param ccmClass The class that should be written.
     * @param generatedClasses The ArrayList that class file names is to be added. It will NOT be
     *            initialized by the method if it is null.
     */
    public void writeBaseClass(ICcmClass ccmClass, ArrayList generatedClasses) {
        // null means the file exists and overrideBaseClass is false. In that case nothing is
        // written, but the name has already been added to generatedClasses.
        String fileName = getFileNameToWrite(ccmClass, STR_BASE, m_details.overrideBaseClass, generatedClasses);

        if (fileName == null) {
            return;
        }

        try {
            BsfFileWriter myWriter = new BsfFileWriter(fileName);
            setFileWriter(myWriter);

            int indent = 0;
            writeClassHeader(true, indent);
            writeClassDefinition(ccmClass, null, true, indent);

            writeBaseClassContent(ccmClass, indent + 1);

            writeClassFooter(indent);

            // The file must be closed before organizeClassImports, which reads the finished
            // content back from disk; otherwise the read may miss buffered output.
            myWriter.close();

            organizeClassImports(true);

            // The import set belongs to this writer instance and is filled while writing. Clearing
            // it here makes the next base class written by the same writer, such as a nested call
            // path, start empty.
            clearImportsOfBaseClass();

            setFileWriter(null);
            if (generatedClasses != null) {
                generatedClasses.add(fileName);
            }

            if (Spy.active) {
                Spy.send(SPY_CATEGORY_BSF, "File written: " + fileName);
            }
        } catch (IOException ioe) {
            if (Spy.active) {
                Spy.send(SPY_CATEGORY_BSF, "WriteBaseClass failed: " + fileName);
                Spy.send(SPY_CATEGORY_BSF, ioe);
            }

            // Any IOException surfaces as a WSAppServerRunTimeException carrying the file name.
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("WriteBaseClass failed: "
                    + fileName);
            exception.setLocalizableMessage(WsAppServerAlertMessages.WRITE_BASE_CLASS_FAILED,
                                            ioe.toString());
            throw exception;
        }
    }

    /**
     * Writes the Base class Content
     * 
     * @param ccmClass
     * @param indent
     * @throws IOException
     */
    public void writeBaseClassContent(ICcmClass ccmClass, int indent) throws IOException {
        // user constants based on attributes
        writeConstants(ccmClass, indent);

        writeClassInfo(ccmClass, indent);

        writeConstructors(ccmClass, true, indent);

        writeAttributes(ccmClass, true, indent);

        writeAssociations(ccmClass, true, indent);

        writeAggregations(ccmClass, true, indent);

        writeSetNull(ccmClass, indent);

        writeMethods(ccmClass, true, indent);

        writeNestedClasses(ccmClass, true, indent);
    }

    /**
     * Writes a custom class.
     * 
     * @param ccmClass The class that should be written.
     * @param generatedClasses The ArrayList that class file names is to be added. It will NOT be
     *            initialized by the method if it is null.
     */
    public void writeCustomClass(ICcmClass ccmClass, ArrayList generatedClasses) {
        // An empty suffix gives "<JavaName>.java" for the extension class, where the base file is
        // "<JavaName>Base.java".
        String fileName = getFileNameToWrite(ccmClass, "", m_details.overrideExtensionClass, generatedClasses);

        if (fileName == null) {
            return;
        }

        try {
            BsfFileWriter myWriter = new BsfFileWriter(fileName);
            setFileWriter(myWriter);

            int indent = 0;
            writeClassHeader(false, indent);
            writeClassDefinition(ccmClass, null, false, indent);

            writeCustomClassContent(ccmClass, indent + 1);

            writeClassFooter(indent);
            myWriter.close();

            organizeClassImports(false);

            clearImportsOfExtnClass();

            setFileWriter(null);
            if (generatedClasses != null) {
                generatedClasses.add(fileName);
            }

            if (Spy.active) {
                Spy.send(SPY_CATEGORY_BSF, "File written: " + fileName);
            }
        } catch (IOException ioe) {
            if (Spy.active) {
                Spy.send(SPY_CATEGORY_BSF, "WriteCustomClass failed: " + fileName);
                Spy.send(SPY_CATEGORY_BSF, ioe);
            }

            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("WriteCustomClass failed: "
                    + fileName);
            exception.setLocalizableMessage(WsAppServerAlertMessages.WRITE_CUSTOM_CLASS_FAILED,
                                            ioe.toString());
            throw exception;
        }
    }

    /**
     * Writes the Custom Class contents
     * 
     * @param ccmClass
     * @param indent
     * @throws IOException
     */
    public void writeCustomClassContent(ICcmClass ccmClass, int indent) throws IOException {
        // The extension class gets only constructors, methods and nested classes. writeAttributes
        // runs with false, so the base writeAttribute writes nothing there.
        writeConstructors(ccmClass, false, indent);

        writeAttributes(ccmClass, false, indent);

        writeMethods(ccmClass, false, indent);

        writeNestedClasses(ccmClass, false, indent);
    }

    /**
     * Writes the class header, consisting of: 1. a warning comment block, and 2. package statement.
     * 
     * @param isBaseClass True if writing the base class.
     * @param indent The indentation level.
     */
    protected void writeClassHeader(boolean isBaseClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        myWriter.writeln(indent, "/*");
        myWriter.writeln(indent, "  This class has been generated by the Code Generator");
        myWriter.writeln(indent, "*/");
        myWriter.writeln();

        ICcmClass ccmClass = getRootClass();
        String javaPackage = ccmClass.getPackage().getJavaName(false);

        if (javaPackage != null && javaPackage.length() != 0) {
            // The blank line before "package" matters, because grabPositionForImportDeclaration
            // searches for "\npackage ".
            myWriter.writeln(indent, "package " + javaPackage + ";");
            myWriter.writeln();
        }
    }

    /**
     * Write the import statements for a class; some are only written for the base class.
     * 
     * @param isBaseClass True if writing the base class.
     * @param indent The indentation level.
     */
    protected void writeClassImports(boolean isBaseClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        myWriter.writeln(indent, IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_CONFIG);
        myWriter.writeln(indent, IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR);

        ICcmClass ccmClass = getRootClass();

        if (isBaseClass) {
            myWriter.writeln(indent, IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_QUERY_OBJECT);

            if (ccmClass instanceof ICcmViewClass) {
                myWriter.writeln(
                                 indent,
                                 IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_ASSOCIATION_QUERY_OBJECT);
            }
            myWriter.writeln(indent, IMPORT_COM_MELVIREL_CPC_BSF_CLASSINFO_ALL_CLASSES);
            myWriter.writeln(indent, IMPORT_COM_MELVIREL_CPC_BSF_LISTENERS_CONSTRAINT_ALL_CLASSES);
            myWriter.writeln(indent, IMPORT_COM_MELVIREL_CPC_BSF_LISTENERS_INITIALIZE_ALL_CLASSES);
        }
        myWriter.writeln();
    }

    /**
     * Write the first line of the JAVA type definition of a class to the writer indicated.
     * 
     * @param ccmClass The class that should be written.
     * @param parentClass A container class is to be specified if the class being written is a
     *            nested class or inner class.
     * @param isBaseClass True if writing the base class.
     * @param indent The indent level.
     */
    protected void writeClassDefinition(ICcmClass ccmClass, ICcmClass parentClass,
                                        boolean isBaseClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        String javaName = ccmClass.getJavaName(false);
        String className = getSmallestClassName(javaName);
        boolean isInnerClass = !className.equals(javaName);
        String modifiers = PUBLIC_MODIFIER;
        String superClass;

        // A dotted Java name marks an inner class, which is made static. Example: "Order.Line"
        // gives "public static abstract class LineBase extends ..." in the base file.
        if (isInnerClass) {
            modifiers += "static ";
        }

        if (isBaseClass) {
            // the base class is always abstract
            modifiers += "abstract ";

            ICcmClassifier inheritFrom = ccmClass.getInheritsFrom();

            // The base class extends the full name of the class inherited from, not its Base
            // class.
            if (inheritFrom != null) {
                superClass = inheritFrom.getJavaName(true);
            } else {
                // Root classes extend CustomBusObject for view classes and StateBusObject
                // otherwise.
                superClass = ((ccmClass instanceof ICcmViewClass) ? "com.melvirel.cpc.bsf.busobject.CustomBusObject"
                                : "com.melvirel.cpc.bsf.busobject.StateBusObject");
            }
            className += STR_BASE;
        } else {
            // The extension class extends the Base class by its full Java name. Example: Order
            // extends OrderBase, and Order.Line extends Order.LineBase.
            superClass = javaName + STR_BASE;
        }

        myWriter.writeln(indent, modifiers + "class " + className + " extends " + superClass);
        myWriter.writeln(indent, "{");
    }

    /**
     * Write constants for every attribute.
     * 
     * @param ccmClass The class that should be written.
     * @param indent The indent level.
     */
    private void writeConstants(ICcmClass ccmClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        myWriter.writeln(indent, "// tags used in the XML document");

        ICcmAttribute[] attributes = getAttributes(ccmClass);

        for (int i = 0; i < attributes.length; i++) {
            ICcmAttribute attribute = attributes[i];

            myWriter.writeln(indent, "public final static String " + makeElementName(attribute)
                                     + " = \"" + attribute.getName() + "\";");
        }

        // write the relation names
        ICcmAssociationEnd[] associationEnds = ccmClass.getAssociations();

        for (int i = 0; i < associationEnds.length; i++) {
            ICcmAssociationEnd relation = associationEnds[i];
            ICcmAssociation association = relation.getAssociation();

            // do not write a relation for flattened aggregations
            if (!(association instanceof ICcmViewClassAssociation)
                || (((ICcmViewClassAssociation) association).getLayout() != ICcmViewClassAssociation.LAYOUT_FLATTEN)) {
                // Relation constants are private, attribute constants public. A flattened view
                // association gets no REL_ constant.
                myWriter.writeln(indent, "private final static String " + makeRelationName(relation)
                                         + " = \"" + getRelationIdentifier(relation, false)
                                         + "\";");
            }
        }
    }

    /**
     * Write a class info definition to the JAVA file.
     * 
     * @param ccmClass The class that should be written.
     * @param indent The indent level.
     */
    private void writeClassInfo(ICcmClass ccmClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_CLASSINFO_CLASS_INFO, true);

        myWriter.writeln(indent, "private static ClassInfo s_classInfo = null;");

        myWriter.writeln(indent, "public static ClassInfo _getClassInfo()");
        myWriter.writeln(indent, "{");

        myWriter.writeln(indent + 1, "if ( s_classInfo == null )");
        myWriter.writeln(indent + 1, "{");

        // The generated _getClassInfo builds the ClassInfo on the first call and returns the
        // cached s_classInfo afterwards.
        myWriter.writeln(indent + 2, "s_classInfo = newClassInfo("
                                     + ccmClass.getJavaName(false) + ".class);");

        ICcmClassifier inheritsFrom = ccmClass.getInheritsFrom();

        if (inheritsFrom != null) {
            myWriter.writeln(indent + 2, "s_classInfo.inheritsFrom("
                                         + inheritsFrom.getJavaName(true) + ".class);");
        }

        // write the UID elements
        ICcmIndex pk = ccmClass.getPrimaryIndex();

        // A root class, one without inheritsFrom, always declares UID elements, possibly as an
        // empty array "new String[]{}". A subclass writes the call only if it has its own primary
        // index.
        if (pk != null || inheritsFrom == null) {
            myWriter.write(indent + 2, "s_classInfo.setUIDElements(new String[]{");

            if (pk != null) {
                ICcmIndexAttribute[] oidAttributes = pk.getIndexAttributes();

                for (int i = 0; i < oidAttributes.length; i++) {
                    myWriter.write(0, makeElementName(oidAttributes[i].getAttribute()));

                    if (i < oidAttributes.length - 1) {
                        myWriter.write(0, ", ");
                    }
                }
            }
            myWriter.writeln(0, "});");
        }

        writeAttributeInfo(ccmClass, indent + 2);
        writeRelationInfo(ccmClass, indent + 2);

        // write listeners
        addEventListenersToClassInfo(ccmClass, indent + 2);

        myWriter.writeln(indent + 1, "}"); // closes the if condition enforcing only one initialization.
        myWriter.writeln(indent + 1, "return s_classInfo;");
        myWriter.writeln(indent, "}");
        myWriter.writeln();
    }

    /**
     * Adds additional handlers to the ClassInfo. Does nothing here; subclasses may override it to
     * add events on the BO level that depend on what kind of BO it is.
     * 
     * @param ccmClass the model being written
     * @param indent the indenting of the generated code
     */
    protected void addEventListenersToClassInfo(ICcmClass ccmClass, int indent)
        throws IOException
    {
    }

    /**
     * Adds additional event listeners that are written for an attribute info. Does nothing here;
     * subclasses may override it.
     *
     * @param ccmClass the class being written
     * @param attr the attribute that is checked
     * @param indent the indenting in the code
     * @throws IOException
     */
    protected void addEventListenersToAttributeInfo(ICcmClass ccmClass, ICcmAttribute attr, int indent)
        throws IOException
    {
    }

    /**
     * Write a the reference to AttributeInfo objects that will be added to the classInfo.
     * 
     * @param ccmClass The class that should be written.
     * @param indent The indent level.
     */
    private void writeAttributeInfo(ICcmClass ccmClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        // for each attribute
        // AttributeInfo a = new AttributeInfo(ATTR_aaa);
        // a.addInitializeHandler(new StaticInitialize("1"));
        // addAttributeInfo(a);
        Hashtable dependencies = calculateDependencies(ccmClass);

        ICcmAttribute[] attributes = getAttributes(ccmClass);

        for (int i = 0; i < attributes.length; i++) {
            ICcmAttribute attribute = attributes[i];

            // Each attribute gets its own { } block in the generated method, so the local names ai
            // and v can be declared again for every attribute.
            myWriter.writeln(indent, "{");
            addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_CLASSINFO_ATTRIBUTE_INFO, true);
            myWriter.writeln(indent + 1, "AttributeInfo ai = new AttributeInfo(" +
                             makeElementName(attribute) + ");");

            // generate setJavaName if javaName is specified
            String javaName = attribute.getJavaName(false);
            // setJavaName is written only for a non-empty Java name.
            if (javaName != null && javaName.length() > 0) {
                myWriter.writeln(indent + 1, "ai.setJavaName(\"" + javaName + "\");");
            }

            String javaClass = attribute.getType().getJavaName(true);
            myWriter.writeln(indent + 1, "ai.setAttributeClass(" + javaClass + ".class);");

            // extra for transient attributes.
            int persistenceMode = attribute.getPersistenceMode();

            if (persistenceMode == ICcmAttribute.PERSISTENCE_TRANSIENT) {
                // means the attribute value is not saved with the object
                myWriter.writeln(indent + 1,
                                 "ai.setPersistence(AttributeInfo.Persistence.TRANSIENT);");
            } else if (persistenceMode == ICcmAttribute.PERSISTENCE_MAPS_TO_COLUMN) {
                // means the attribute maps to a table column
                myWriter.writeln(indent + 1,
                                 "ai.setPersistence(AttributeInfo.Persistence.MAPS_TO_COLUMN);");
            }

            // default initialization
            String value = attribute.getInitialValue();
            // The initial value is always passed as a string constant, e.g. 5 becomes
            // StaticInitialize("5").
            if (value != null) {
                myWriter.writeln(indent + 1, "ai.addInitializeHandler(new StaticInitialize("
                                             + asJavaStringConstant(value) + "));");

                addImportStatement(
                                   "import com.melvirel.cpc.bsf.listeners.initialize.StaticInitialize;",
                                   true);
            }

            // mandatory, by default not mandatory, we write the flag only if mandatory.
            ICcmMultiplicityRange multiplicity = attribute.getMultiplicity();

            // Only a lower bound of one or more writes setRequired. A missing multiplicity or a
            // lower bound of zero writes nothing and leaves the AttributeInfo default.
            if (multiplicity != null && multiplicity.getLowerBound() >= 1) {
                value = ((multiplicity != null) && (multiplicity.getLowerBound() == 0))
                                ? STR_FALSE : STR_TRUE;

                myWriter.writeln(indent + 1, "ai.setRequired(" + value + ");");
            }

            // changeability
            String changeability;

            // Only FROZEN and ADD_ONLY are written. Any other changeability leaves the
            // AttributeInfo default.
            switch (attribute.getChangeability()) {
            case ICcmStructuralFeature.CHANGEABILITY_FROZEN:
                changeability = "AttributeInfo.CHANGEABILITY_FROZEN";
                break;
            case ICcmStructuralFeature.CHANGEABILITY_ADD_ONLY:
                changeability = "AttributeInfo.CHANGEABILITY_ADD_ONLY";
                break;
            default:
                changeability = null;
            }

            if (changeability != null) {
                myWriter.writeln(indent + 1, "ai.setChangeability(" + changeability + ");");
            }

            // validators
            writeValidators("ai", attribute, indent + 1);

            // dependsOn - written only if the attribute depends on others
            if (dependencies != null) {
                Vector dependsOn = (Vector) dependencies.get(attribute.getName());

                if (dependsOn != null) {
                    myWriter.write(indent + 1, "ai.setDependsOn(new String[]{");

                    for (int j = 0; j < dependsOn.size(); j++) {
                        myWriter.write(0,
                                       makeElementName((ICcmAttribute) dependsOn.elementAt(j)));

                        // separate from the next one if we are not the last
                        if (j < dependsOn.size() - 1) {
                            myWriter.write(0, ",");
                        }
                    }
                    myWriter.writeln(0, "});");
                }
            }
            // events on attribute
            addEventListenersToAttributeInfo(ccmClass, attribute, indent+1);

            myWriter.writeln(indent + 1, "s_classInfo.addAttributeInfo(ai);");
            myWriter.writeln(indent, "}");
        }
    }

    /**
     * Calculates, for a view class, which attributes of flattened aggregations depend on which
     * foreign key attributes.
     * 
     * @param ccmClass the class for which we're calculating dependencies.
     * @return a Hashtable with as key the attribute name and as value a vector of attributes
     *         on which the key attribute depends, or null if there are none.
     */
    private Hashtable calculateDependencies(ICcmClass ccmClass) {
        Hashtable dependencies = null;

        // If the class is View then only we should go inside this loop
        if (ccmClass instanceof ICcmViewClass) {
            // getAssociations includes the ends of flattened levels, so dependencies of deeper
            // flattened aggregations are found too.
            ICcmAssociationEnd[] associations = getAssociations(ccmClass);

            for (int i = 0; i < associations.length; i++) {
                ICcmAssociationEnd thisEnd = associations[i];
                int thisAggregationKind = thisEnd.getAggregation();

                // only if flattened composite or aggregation
                if (isFlattened(thisEnd)
                    && (thisAggregationKind == ICcmAssociationEnd.AGGREGATION_COMPOSITE
                                               || thisAggregationKind == ICcmAssociationEnd.AGGREGATION_AGGREGATE)) {

                    ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();

                    // When the relation is changed, the update is performed with all the keys in
                    // one call.
                    ICcmAttribute[] dependentAttributes = otherEnd.getParticipant().getAttributes();

                    // It's a viewclass that we process, so the association is a view class association.
                    ICcmViewClassAssociation viewClassAssociation = (ICcmViewClassAssociation) thisEnd.getAssociation();
                    ICcmAssociationEnd thisDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(thisEnd);

                    ICcmAttribute[] fkAttributes = thisDerivedFromEnd.getAttributes();

                    if (dependencies == null) {
                        dependencies = new Hashtable();
                    }

                    Vector dependsOnAttributes = new Vector();

                    for (int j = 0; j < fkAttributes.length; j++) {
                        ICcmAttribute fkAttribute = fkAttributes[j];
                        ICcmAttribute fkDerivedAttribute = getAttributeDerivedFrom(ccmClass,
                                                                                   fkAttribute);

                        // A foreign key attribute with no view counterpart is left out, so the
                        // list can be empty. An empty list still produces "ai.setDependsOn(new
                        // String[]{});".
                        if (fkDerivedAttribute != null) {
                            dependsOnAttributes.addElement(fkDerivedAttribute);
                        }
                    }

                    // Example: a flattened aggregation to Address whose derived-from end has
                    // foreign key addrId, shown in the view as addressId. Then street and city of
                    // Address each depend on [addressId], written as ai.setDependsOn(new
                    // String[]{ATTR_addressId}).
                    for (int j = 0; j < dependentAttributes.length; j++) {
                        ICcmAttribute dependentAttribute = dependentAttributes[j];

                        // Every attribute of the flattened participant gets the same Vector
                        // instance. A later flattened end that has an attribute of the same name
                        // replaces the earlier entry.
                        dependencies.put(dependentAttribute.getName(), dependsOnAttributes);
                    }
                }
            }
        }
        // null, not an empty table, when nothing depends on anything; writeAttributeInfo checks
        // for null.
        return dependencies;
    }

    /**
     * If an attribute is attached to a primitive type, then writes all required validate methods.
     * 
     * @param attributeInfoVariable The name of the attribute info variable in the generated
     *            business object code.
     * @param attribute The attribute.
     * @param indent The indentation level.
     */
    private void writeValidators(String attributeInfoVariable, ICcmAttribute attribute, int indent)
        throws IOException {
        ICcmClassifier type = attribute.getType();

        // Only primitive types get validators. Class-typed attributes and other primitive
        // categories get none.
        if (type instanceof ICcmPrimitive) {
            ICcmPrimitive primitive = (ICcmPrimitive) type;
            int category = primitive.getCategory();

            switch (category) {
            case ICcmPrimitive.CATEGORY_TEXT:
                // string
                writeStringValidator(attributeInfoVariable, attribute, primitive, indent);
                break;
            case ICcmPrimitive.CATEGORY_NUMERIC:
                // number
                writeNumberValidator(attributeInfoVariable, attribute, primitive, indent);
                break;
            default:
                // nothing to do for other categories.
                if (Logger.isEnabled(Severity.DEBUG)) {
                    Logger.log(Severity.DEBUG,
                               "Unexpected execution of default label in a switch statement. Parameters are:\n"
                                   + "category = "
                                   + category
                                   + "\nattributeInfoVariable = "
                                   + attributeInfoVariable
                                   + "\nattribute = " + attribute + "\nindent = " + indent);
                }
                break;
            }
        }
    }

    /**
     * Writes a number validator for the given attribute.
     * 
     * @param attributeInfoVariable The name of the business object attribute info variable.
     * @param attribute The repository attribute.
     * @param primitive The primitive which the attribute is derived from.
     * @param indent The indent level.
     */
    private void writeNumberValidator(String attributeInfoVariable, ICcmAttribute attribute,
                                      ICcmPrimitive primitive, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        String typeName = attribute.getType().getName();
        // The floating point sub-category decides both how bounds are parsed (double or long) and
        // which bounded validator is written.
        boolean isFloatingPoint = primitive.getSubCategory() == ICcmPrimitive.SUBCATEGORY_FLOATING_POINT;

        // A bound that does not parse is treated as absent. Example: an integer attribute with max
        // "1.5" gets no setMaxValue.
        String minInclusive = getAsNumber(attribute.getMinInclusive(), isFloatingPoint);
        String minExclusive = getAsNumber(attribute.getMinExclusive(), isFloatingPoint);
        String maxInclusive = getAsNumber(attribute.getMaxInclusive(), isFloatingPoint);
        String maxExclusive = getAsNumber(attribute.getMaxExclusive(), isFloatingPoint);

        // Without any usable bound, a plain NumberValidator is written and no min or max calls
        // follow.
        if (minInclusive == null && maxInclusive == null && minExclusive == null &&
            maxExclusive == null) {
            myWriter.writeln(indent, "NumberValidator v = new NumberValidator("
                                     + makeElementName(attribute) + ");");
            addImportStatement("import com.melvirel.cpc.bsf.listeners.constraint.NumberValidator;",
                               true);

            myWriter.writeln(indent, attributeInfoVariable + ".addConstraintHandler(v);");
        } else {
            if (isFloatingPoint) {
                myWriter.writeln(indent, "RealNumberValidator v = new RealNumberValidator("
                                         + makeElementName(attribute) + ");");
                addImportStatement("import com.melvirel.cpc.bsf.listeners.constraint.RealNumberValidator;",
                                   true);
            } else {
                myWriter.writeln(indent, "IntegerNumberValidator v = new IntegerNumberValidator("
                                         + makeElementName(attribute) + ");");
                addImportStatement(
                                   IMPORT_COM_MELVIREL_CPC_BSF_LISTENERS_CONSTRAINT_INTEGER_NUMBER_VALIDATOR,
                                   true);
            }

            // Check for the minValue
            // Min value before max value hence putting it first.
            if (minInclusive != null) {
                // If minInclusive attribute is present then write setMinValue
                // method of new number validator with minInclusive value and true flag.
                addConstraint(myWriter, indent, VALIDATOR_SET_MIN_VALUE, minInclusive, STR_TRUE);
            } else if (minExclusive != null) {
                // If minExclusive attribute is present then write setMinValue
                // method of new number validator with minExclusive value and false flag.
                addConstraint(myWriter, indent, VALIDATOR_SET_MIN_VALUE, minExclusive, STR_FALSE);
            }

            // Check for the maxValue
            if (maxInclusive != null) {
                // If maxInclusive attribute is present then write setMaxValue
                // method of new number validator with maxInclusive value and true flag.
                if (typeName.equals("ui4")) {
                    // If the data type of the attribute is ui4 then write the same
                    // as a long value.
                    addConstraint(myWriter, indent, VALIDATOR_SET_MAX_VALUE, maxInclusive
                                                                             + "L", STR_TRUE);
                } else {
                    // Attributes of type ui4 are wrapped as Long (see s_type2constructor). An L
                    // suffix keeps a bound above Integer.MAX_VALUE, e.g. 3000000000, compilable as
                    // a long literal. Only max bounds get the suffix.
                    addConstraint(myWriter, indent, VALIDATOR_SET_MAX_VALUE, maxInclusive, STR_TRUE);
                }
            } else if (maxExclusive != null) {
                // If maxExclusive attribute is present then write setMaxValue
                // method of new number validator with maxExclusive value and false flag.
                if (typeName.equals("ui4")) {
                    // If the data type of the attribute is ui4 then write the same
                    // as a long value.
                    addConstraint(myWriter, indent, VALIDATOR_SET_MAX_VALUE, maxExclusive
                                                                             + "L", STR_FALSE);
                } else {
                    addConstraint(myWriter, indent, VALIDATOR_SET_MAX_VALUE, maxExclusive,
                                  STR_FALSE);
                }
            }

            myWriter.writeln(indent, attributeInfoVariable + ".addConstraintHandler(v);");
        }
    }

    /**
     * Checks whether a string represents a number.
     * 
     * @param value The string that can be represented as a number.
     * @param asDouble True if the string should be checked for a double value.
     * @return The value as string if it is a valid number.
     */
    private String getAsNumber(String value, boolean asDouble) {
        // not a number -> null
        try {
            // A null bound means unset and returns null without logging.
            if (value == null)
                return null;

            // wrong number format -> exception -> handled below. -> no action here
            if (asDouble) {
                Double.parseDouble(value);
            } else {
                // Long.parseLong rejects "1.0" and "1e3", so such bounds are dropped for integer
                // attributes.
                Long.parseLong(value);
            }

            // numeric -> ok -> return value as a string
            return value;
        } catch (NumberFormatException nfe) {
            // not a valid number
            if (Logger.isEnabled(Severity.DEBUG)) {
                Logger.log(Severity.DEBUG, nfe);
            }

            // The original text is returned unchanged when it parses, e.g. "007" stays "007".
            return null;
        }
    }

    /**
     * Writes a string validator for the given attribute.
     * 
     * @param attributeInfoVariable The name of the business object attribute info variable.
     * @param attribute The repository attribute.
     * @param primitive The primitive which the attribute is derived from.
     * @param indent The indent level.
     */
    private void writeStringValidator(String attributeInfoVariable, ICcmAttribute attribute,
                                      ICcmPrimitive primitive, int indent) throws IOException {
        /*
         * If both exclusive and inclusive bounds are present, the inclusive bound is taken first,
         * followed by the exclusive one.
         */
        String minExclusive = attribute.getMinExclusive();
        String maxExclusive = attribute.getMaxExclusive();
        String minInclusive = attribute.getMinInclusive();
        String maxInclusive = attribute.getMaxInclusive();
        String pattern = attribute.getPattern();
        int length = attribute.getLength();
        int minLength = attribute.getMinLength();
        int maxLength = attribute.getMaxLength();

        // Zero lengths mean unset. Without any constraint, no StringValidator is written at all.
        if (minExclusive != null || maxExclusive != null || minInclusive != null ||
            maxInclusive != null || pattern != null || length > 0 || minLength > 0 || maxLength > 0) {
            BsfFileWriter myWriter = getFileWriter();

            addImportStatement(
                               "import com.melvirel.cpc.bsf.listeners.constraint.StringValidator;", true);

            myWriter.writeln(indent, "StringValidator v = new StringValidator("
                                     + makeElementName(attribute) + ");");

            // length takes precedence over maxLength. Example: length 10 and maxLength 20 give
            // setMaxLength(10).
            if (length > 0) {
                // set maximum if it has been set
                addConstraint(myWriter, indent, "v.setMaxLength", "" + length, null);
            } else if (maxLength > 0) {
                addConstraint(myWriter, indent, "v.setMaxLength", "" + maxLength, null);
            }

            if (minLength > 0) {
                // set minimum if it has been set
                if (length == 0) {
                    // minLength is clamped to the maximum in effect. Example: minLength 30 with
                    // maxLength 20 gives setMinLength(20).
                    if (maxLength != 0 && minLength >= maxLength) {
                        minLength = maxLength;
                    }
                    addConstraint(myWriter, indent, "v.setMinLength", "" + minLength, null);
                } else {
                    // Example: length 10 and minLength 12 give setMinLength(10).
                    if (minLength >= length) {
                        minLength = length;
                    }
                    addConstraint(myWriter, indent, "v.setMinLength", "" + minLength, null);
                }
            }

            // Check for the minValue
            // Min value before max value hence putting it first.
            if (minInclusive != null) {
                // minInclusive constraint: setMinValue with minInclusive and true
                addConstraint(myWriter, indent, VALIDATOR_SET_MIN_VALUE, asJavaStringConstant(minInclusive),
                              STR_TRUE);
            } else if (minExclusive != null) {
                // minExclusive constraint: setMinValue with minExclusive and false
                addConstraint(myWriter, indent, VALIDATOR_SET_MIN_VALUE, asJavaStringConstant(minExclusive),
                              STR_FALSE);
            }

            // Check for the maxValue
            if (maxInclusive != null) {
                // maxInclusive constraint: setMaxValue with maxInclusive and true
                addConstraint(myWriter, indent, VALIDATOR_SET_MAX_VALUE, asJavaStringConstant(maxInclusive),
                              STR_TRUE);
            } else if (maxExclusive != null) {
                // maxExclusive constraint: setMaxValue with maxExclusive and false
                addConstraint(myWriter, indent, VALIDATOR_SET_MAX_VALUE, asJavaStringConstant(maxExclusive),
                              STR_FALSE);
            }

            // if pattern exists, add it
            addConstraint(myWriter, indent, "v.setPattern", (pattern == null)
                            ? null : asJavaStringConstant(pattern), null);

            myWriter.writeln(indent, attributeInfoVariable + ".addConstraintHandler(v);");
        }
    }

    /**
     * Writes a call to a constraint setter, if a value is given.
     * 
     * @param myWriter the writer to write to.
     * @param indent the indentation where we are writing in the stream.
     * @param constraintSetter the setter for a constraint -> the generated name of the method.
     * @param value the value to constrain to -> may be the null value which indicates that no such
     *            constraint need to be set.
     * @param arg2 the 2nd param to add in the construction (if it exists). If null, only the
     *            constraint is added. If it's not null, a comma is added with that value.
     */
    private void addConstraint(BsfFileWriter myWriter, int indent, String constraintSetter,
                               String value, String arg2) throws IOException {
        // A null value writes nothing. Example: ("v.setMinValue", "5", "true") writes
        // "v.setMinValue(5, true);", and a null arg2 writes "v.setMaxLength(10);".
        if (value != null) {
            myWriter.writeln(indent, constraintSetter + "(" + value
                                     + ((arg2 != null) ? (", " + arg2) : "") + ");");
        }
    }

    /**
     * Write a the reference to RelationInfo objects that will be added to the classInfo.
     * 
     * @param ccmClass The class that should be written.
     * @param indent The indent level.
     */
    private void writeRelationInfo(ICcmClass ccmClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        ICcmAssociationEnd[] associations = ccmClass.getAssociations();

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd thisEnd = associations[i];
            ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();
            int thisAggregationKind = thisEnd.getAggregation();

            // AGGREGATION_NONE gives RelationInfo_FK, composite and aggregate give
            // RelationInfo_Composite unless flattened, and any other kind writes nothing.
            if (thisAggregationKind == ICcmAssociationEnd.AGGREGATION_NONE) {
                // link (foreign key) relation
                String relationIdentifier = getRelationIdentifier(thisEnd, false);

                // The block scopes the local ri, which is declared once per relation.
                myWriter.writeln(indent, "{");
                myWriter.writeln(indent + 1, "// relation " + otherEnd.getName()
                                             + " (" + relationIdentifier + ")");

                myWriter.writeln(indent + 1, "RelationInfo_FK ri = new RelationInfo_FK("
                                             + makeRelationName(thisEnd) + ");");

                addImportStatement(
                                   "import com.melvirel.cpc.bsf.classinfo.RelationInfo_FK;", true);

                myWriter.writeln(indent + 1, "ri.setName(\"" + otherEnd.getName() + "\");");
                myWriter.write(indent + 1, "ri.setLocalAttributes(");

                writeRelatedAttributes(thisEnd);

                myWriter.writeln(0, ");");

                // setLocalIsPK is true when this end holds no foreign key, so the local attributes
                // are the referenced key.
                myWriter.writeln(indent + 1, "ri.setLocalIsPK("
                                             + (thisEnd.hasForeignKey() ? STR_FALSE : STR_TRUE) +
                                             ");");

                myWriter.writeln(indent + 1, "ri.setRelatedClass("
                                             + otherEnd.getParticipant().getJavaName(true) +
                                             ".class);");

                myWriter.write(indent + 1, "ri.setRelatedAttributes(");

                writeRelatedAttributes(otherEnd);

                myWriter.writeln(0, ");");

                myWriter.writeln(indent + 1, "ri.setRelatedIdentifier(\""
                                             + getRelationIdentifier(thisEnd, true) + "\");");

                myWriter.writeln(indent + 1, "ri.setLoadMethod(\"" + makeLoadMethodName(thisEnd) +
                                             "\");");
                myWriter.writeln(indent + 1, "s_classInfo.addRelationInfo(ri);");
                myWriter.writeln(indent, "}");
            } else if (thisAggregationKind == ICcmAssociationEnd.AGGREGATION_COMPOSITE ||
                       thisAggregationKind == ICcmAssociationEnd.AGGREGATION_AGGREGATE) {

                // flattened compositions -> their attributes are written as part of the parent,
                // thus are not written as part of the association
                if (isFlattened(thisEnd)) // continue, leave this one
                    continue;

                // composite or aggregation
                myWriter.writeln(indent, "{");

                myWriter.writeln(indent + 1, "RelationInfo_Composite ri = new "
                                             + "RelationInfo_Composite(" + makeRelationName(thisEnd)
                                             + ");");
                addImportStatement(
                                   "import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;",
                                   true);
                myWriter.writeln(indent + 1, "ri.setName(\"" + otherEnd.getName() + "\");");

                // multiOcc follows the upper bound of the other end.
                myWriter.writeln(indent + 1, "ri.setMultiOcc("
                                             + ((otherEnd.getMultiplicity().isUnlimitedUpperBound())
                                                        ? STR_TRUE : STR_FALSE) + ");");

                myWriter.writeln(indent + 1, "ri.setRelatedClass("
                                             + otherEnd.getParticipant().getJavaName(true) +
                                             ".class);");

                myWriter.writeln(indent + 1, "s_classInfo.addRelationInfo(ri);");
                myWriter.writeln(indent, "}");
            }
        }
    }

    /**
     * Write the constructors.
     * 
     * @param ccmClass The class that should be written.
     * @param isBaseClass True if writing the base class.
     * @param indent The indent level.
     */
    protected void writeConstructors(ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        String javaClass = getSmallestClassName(ccmClass.getJavaName(false));

        if (isBaseClass) {
            javaClass += STR_BASE;
        }

        // write default constructor
        if (!isBaseClass) {
            myWriter.writeln(indent, PUBLIC_MODIFIER + javaClass + "()");
            myWriter.writeln(indent, "{");
            // The cast selects the BusObjectConfig constructor even if another one-argument
            // constructor is added.
            myWriter.writeln(indent + 1, "this((BusObjectConfig)null);");
            addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_CONFIG, false);
            myWriter.writeln(indent, "}");
            myWriter.writeln();
        }

        // constructor that takes a configuration
        myWriter.writeln(indent, PUBLIC_MODIFIER + javaClass + "(BusObjectConfig config)");
        // The import goes into the set of the file being written, base or extension.
        addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_CONFIG, isBaseClass);
        myWriter.writeln(indent, "{");
        myWriter.writeln(indent + 1, "super(config);");
        myWriter.writeln(indent, "}");
        myWriter.writeln();
    }

    /**
     * Write all attributes of the class. If it's a ViewClass, it checks in there also for the
     * nested classes which might have attributes of their own.
     * 
     * @param ccmClass The class that should be written.
     * @param isBaseClass True if writing the base class.
     * @param indent The indent level.
     */
    private void writeAttributes(ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException {
        ICcmAttribute[] attributes = getAttributes(ccmClass);

        for (int i = 0; i < attributes.length; i++) {
            ICcmAttribute attribute = attributes[i];

            // <get> and <set> method for every Attribute
            writeAttribute(attribute, ccmClass, isBaseClass, indent);
        }
    }

    /**
     * Write an Attribute get and set methods
     * 
     * @param attribute The attribute to write.
     * @param ccmClass The class to which the attribute belongs.
     * @param isBaseClass True if the attribute is written in a base class.
     * @param indent The indent level.
     */
    protected void writeAttribute(ICcmAttribute attribute, ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException {
        // the attributes are written in the base class only
        if (!isBaseClass)
            return;

        BsfFileWriter myWriter = getFileWriter();
        String javaType = attribute.getType().getJavaName(true);
        String javaName = attribute.getJavaName(false);

        // getter method
        myWriter.writeln(indent, PUBLIC_MODIFIER + javaType + " get" + firstToUpper(javaName) + "()");
        myWriter.writeln(indent, "{");
        // The getter delegates to get<Name>Property, where the name comes from s_elementTypes.
        // Example: java.util.Date gives getDateTimestampProperty(ATTR_x).
        myWriter.writeln(indent + 1, "return get"
                                     + firstToUpper(getElement2TypeName(javaType)) + "Property("
                                     + makeElementName(attribute) + ");");
        myWriter.writeln(indent, "}");
        myWriter.writeln();

        // setter method
        myWriter.writeln(indent, PUBLIC_MODIFIER + "void set" + firstToUpper(javaName) + "("
                                 + javaType + " value)");
        myWriter.writeln(indent, "{");

        // Write code to update single relations, but only if the attribute participates in a
        // relation
        Vector relations = usedInRelationAsFK(attribute.getName(), ccmClass);

        // When the attribute is a foreign key of any relation, the generated setter calls
        // updateSingleRelations(relations, false) before setProperty and (relations, true) after
        // it, bracketing the change.
        int nrRelations = relations.size();
        if (nrRelations > 0) {
            myWriter.write(2, "String[] relations = new String[]{");
            for (int i = 0; i < nrRelations; i++) {
                ICcmAssociationEnd relation = (ICcmAssociationEnd) relations.elementAt(i);

                myWriter.write(0, makeRelationName(relation));
                if (i < nrRelations - 1) {
                    myWriter.write(0, ", ");
                }
            }
            myWriter.writeln(0, "};");

            myWriter.writeln(indent + 1, "this.updateSingleRelations(relations, false);");
        }

        // "0" is the plain setter mode. Transient attributes use IGNORE_TRANSACTION instead.
        String setterMode = "0";

        if (attribute.getPersistenceMode() == ICcmAttribute.PERSISTENCE_TRANSIENT) {
            // means the attribute value is not saved with the object.
            setterMode = "IGNORE_TRANSACTION";
        }
        
        myWriter.writeln(indent + 1, "setProperty(" + makeElementName(attribute)
                                     + ", value, " + setterMode + ");");

        if (nrRelations > 0) {
            myWriter.writeln(indent + 1, "this.updateSingleRelations(relations, true);");
        }
        myWriter.writeln(indent, "}");
        myWriter.writeln();
    }

    /**
     * Write all related objects defined by the class.
     * 
     * @param ccmClass The class from which the associations are written.
     * @param isBaseClass True if writing a base class.
     * @param indent The indent level.
     */
    private void writeAssociations(ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException {
        ICcmAssociationEnd[] associations = getAssociations(ccmClass);

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd association = associations[i];

            writeAssociation(association, isBaseClass, indent);
        }
    }

    /**
     * Write all related objects defined by the class with aggregations.
     * 
     * @param ccmClass The class from which the associations are written.
     * @param isBaseClass True if writing a base class.
     * @param indent The indent level.
     */
    protected abstract void writeAggregations(ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException;

    /**
     * Write a related object that is defined by the class.
     * 
     * @param associationEnd The association end to write the code for.
     * @param isBaseClass True if writing a base class.
     * @param indent The indent level.
     */
    protected void writeAssociation(ICcmAssociationEnd associationEnd, boolean isBaseClass,
                                    int indent)
        throws IOException {
        // relations are written in the base class only.
        if (!isBaseClass) {
            return;
        }

        // Don't write anything for relations which are derived (flattened) from other view classes
        if (isFlattened(associationEnd)) {
            return;
        }

        BsfFileWriter myWriter = getFileWriter();

        ICcmAssociationEnd thisEnd = associationEnd;
        ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();

        ICcmClass otherClass = (ICcmClass) otherEnd.getParticipant();
        String relationName = otherEnd.getName();
        String thisPackage = thisEnd.getParticipant().getPackage().getJavaName(false);
        String otherPackage = otherEnd.getParticipant().getPackage().getJavaName(false);

        // Important note: if the relations is outside this package -> use long name
        String relatedJavaClassName = otherClass.getJavaName(!thisPackage.equals(otherPackage));
        boolean isMultiOcc = otherEnd.getMultiplicity().isUnlimitedUpperBound();
        // no aggregation means a link (foreign key based) association
        boolean isFKBasedAssociation = (thisEnd.getAggregation() == ICcmAssociationEnd.AGGREGATION_NONE);
        ICcmAttribute[] locals = null;
        ICcmAttribute[] remotes = null;

        // For a FK-based association, get the list of attributes
        if (isFKBasedAssociation) {
            locals = thisEnd.getAttributes();
            remotes = otherEnd.getAttributes();

        }

        // first <get> method
        if (isMultiOcc) {
            // - 's' indicates a collection
            if (!relationName.endsWith("Objects")) {
                // Example: other end Line gives getLineObjects(), addLineObject(...) and
                // removeLineObject(...). A name already ending in "Objects" is kept as is.
                relationName += "Objects";
            }

            myWriter.writeln(indent, PUBLIC_MODIFIER + STR_BUS_OBJECT_ITERATOR + " get" +
                             firstToUpper(relationName) + "()");

            addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR,
                               isBaseClass);

            myWriter.writeln(indent, "{");
            myWriter.writeln(indent + 1, "return getMultiRelationObjects("
                                         + makeRelationName(thisEnd) + ");");
            myWriter.writeln(indent, "}");
        } else {
            // - 'Object' indicates a singular object
            if (!relationName.endsWith("Object")) {
                // Example: other end Customer gives getCustomerObject() and
                // setCustomerObject(...).
                relationName += "Object";
            }

            myWriter.writeln(indent, PUBLIC_MODIFIER + relatedJavaClassName + " get"
                                     + firstToUpper(relationName) + "()");
            myWriter.writeln(indent, "{");
            myWriter.writeln(indent + 1, RETURN_WITH_EXPRESSION + relatedJavaClassName
                                         + ")getSingleRelationObject(" + makeRelationName(thisEnd)
                                         + ");");
            myWriter.writeln(indent, "}");
        }

        // Write a method to load the relationship data using a join query. This method is
        // only written for the FK-based associations
        if (isFKBasedAssociation) {
            writeMethodToLoadAssociation(myWriter, 1, thisEnd, locals, otherEnd, remotes,
                                         otherClass,
                                         relatedJavaClassName, isMultiOcc);
        }

        myWriter.writeln();

        // add/remove methods
        if (isMultiOcc) {
            String parameter = "a_" + otherClass.getName();

            // create and add methods
            //
            // For FK-based associations, use the expression
            //
            // b.setA1(a.getB1());
            // b.setA2(a.getB2());
            // b.setA3(a.getB3());
            //
            if (isFKBasedAssociation) {
                // add a new children
                myWriter.writeln(indent, PUBLIC_MODIFIER + "void add"
                                         + firstToUpper(getRelMethodName(relationName)) + "("
                                         + relatedJavaClassName + " " + parameter + ")");
                myWriter.writeln(indent, "{");

                // locals[i] pairs with remotes[i], so both arrays must have the same length and
                // order.
                for (int i = 0; i < remotes.length; i++) {
                    myWriter.writeln(indent + 1, parameter + ".set"
                                                 + firstToUpper(remotes[i].getJavaName(false))
                                                 + "(" + "this.get"
                                                 + firstToUpper(locals[i].getJavaName(false)) +
                                                 "());");
                }
                myWriter.writeln(indent, "}");
            } else {
                // For Composite and Aggregation relations, write the method as
                //
                // (A)_getMultiRelation(REL, true).addObject(a)
                //
                // add a new children
                myWriter.writeln(indent, PUBLIC_MODIFIER + relatedJavaClassName + " add"
                                 + firstToUpper(getRelMethodName(relationName)) + "(" +
                                 relatedJavaClassName + " " + parameter + ")");
                myWriter.writeln(indent, "{");
                myWriter.writeln(indent + 1, RETURN_WITH_EXPRESSION + relatedJavaClassName +
                                             ")_getMultiRelation(" + makeRelationName(thisEnd) +
                                             ", true).addObject(" + parameter + ");");
                myWriter.writeln(indent, "}");
            }
            myWriter.writeln();

            // remove a children
            myWriter.writeln(indent, PUBLIC_MODIFIER + "void remove"
                                     + firstToUpper(getRelMethodName(relationName)) + "("
                                     + relatedJavaClassName + " " + parameter + ")");
            myWriter.writeln(indent, "{");

            if (isFKBasedAssociation) {
                for (int i = 0; i < remotes.length; i++) {
                    // Removing a foreign key child clears its remote attributes by model name, not
                    // by Java name.
                    myWriter.writeln(indent + 1, parameter + ".setNull(\"" + remotes[i].getName() +
                                                 "\");");
                }
            } else {
                myWriter.writeln(indent + 1, "_getMultiRelation(" + makeRelationName(thisEnd) +
                                             ", true).removeObject(" + parameter + ");");
            }

            myWriter.writeln(indent, "}");
            myWriter.writeln();
        } else {
            // <set> method
            String parameter = "a_" + otherClass.getName();

            // For FK-based associations, use the expression
            //
            // if (b1 == null)
            // {
            // this.setNull("a1");
            // this.setNull("a2");
            // this.setNull("a3");
            // }
            // else
            // {
            // a.setA1(b.getB1());
            // a.setA2(b.getB2());
            // a.setA3(b.getB3());
            // }
            if (isFKBasedAssociation) {
                myWriter.writeln(indent, PUBLIC_MODIFIER + "void set"
                                         + firstToUpper(relationName) + "("
                                         + relatedJavaClassName + " " + parameter + ")");
                myWriter.writeln(indent, "{");
                myWriter.writeln(indent + 1, "if (" + parameter + " == null)");
                myWriter.writeln(indent + 1, "{");

                // A null argument clears every local foreign key attribute. Otherwise each local
                // is copied from the matching remote getter.
                for (int i = 0; i < locals.length; i++) {
                    myWriter.writeln(indent + 2, "this.setNull(\"" + locals[i].getName() + "\");");
                }

                myWriter.writeln(indent + 1, "}");
                myWriter.writeln(indent + 1, "else");
                myWriter.writeln(indent + 1, "{");

                for (int i = 0; i < remotes.length; i++) {
                    myWriter.writeln(indent + 2, "this.set"
                                                 + firstToUpper(locals[i].getJavaName(false)) + "("
                                                 + parameter + ".get"
                                                 + firstToUpper(remotes[i].getJavaName(false)) +
                                                 "());");
                }
                myWriter.writeln(indent + 1, "}");
                myWriter.writeln(indent, "}");
            } else {
                // For Composite and Aggregation relations, use the expression
                //
                // (a1)_getSingleRelation(REL1, true).setLocalObject(b)
                //
                myWriter
                        .writeln(indent, PUBLIC_MODIFIER + relatedJavaClassName + " set"
                                         + firstToUpper(relationName) + "(" +
                                         relatedJavaClassName + " " + parameter + ")");
                myWriter.writeln(indent, "{");
                myWriter.writeln(indent + 1, "return(" + relatedJavaClassName
                                             + ")_getSingleRelation(" + makeRelationName(thisEnd)
                                             + ", true).setLocalObject(" + parameter + ");");
                myWriter.writeln(indent, "}");
            }

            myWriter.writeln();
        }
    }

    /**
     * Writes a method to load the associated BOs of a foreign key based association.
     * 
     * @param myWriter
     * @param indent
     * @param thisEnd
     * @param locals
     * @param otherEnd
     * @param remotes
     * @param otherClass
     * @param relatedJavaClassName
     * @param isMultiOcc
     * @throws IOException
     */
    private void writeMethodToLoadAssociation(BsfFileWriter myWriter, int indent,
                                              ICcmAssociationEnd thisEnd, ICcmAttribute[] locals,
                                              ICcmAssociationEnd otherEnd, ICcmAttribute[] remotes,
                                              ICcmClass otherClass,
                                              String relatedJavaClassName, boolean isMultiOcc)
        throws IOException
    {
        // first <load> method
        if (isMultiOcc) {
            myWriter.writeln(indent, PUBLIC_MODIFIER + STR_BUS_OBJECT_ITERATOR + " "
                                     + makeLoadMethodName(thisEnd) + "()");
            addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR, true);
        } else {
            myWriter.writeln(indent, PUBLIC_MODIFIER + relatedJavaClassName + " "
                                     + makeLoadMethodName(thisEnd) + "()");
        }

        myWriter.writeln(indent, "{");

        // The load query joins on the locals/remotes pairs. The parameters are named after the
        // local attributes, and the columns come from the remote ones.
        QueryDef qd = QueryDef.makeQueryForLoadAssociatedData(otherClass, null, locals, remotes);

        myWriter.writeln(indent + 1, "String queryText = \"" + qd.makeString() + "\";");
        myWriter.writeln(indent + 1, "QueryObject query = new QueryObject(queryText);");
        addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_QUERY_OBJECT, true);

        for (int i = 0; i < locals.length; i++) {
            // The remote attribute's type decides the query type and any wrapper, while the value
            // is read from the local getter.
            addQueryParameterForRelation(indent + 1, remotes[i], locals[i], locals[i]);
        }

        myWriter.writeln(indent + 1, "query.setResultClass("
                                     + relatedJavaClassName + CLASS_EXTN_WITH_STMT_CLOSURE);

        if (isMultiOcc) {
            myWriter.writeln(indent + 1, "return query.getObjects();");
        } else {
            myWriter.writeln(indent + 1,
                             RETURN_WITH_EXPRESSION + relatedJavaClassName + ")query.getObject();");
        }

        myWriter.writeln(indent, "}");
        myWriter.writeln();
    }

    /**
     * This method returns a vector of all association ends that use the given attribute in the
     * given class as a foreign key.
     * 
     * @param attributeName The name of the attribute to check.
     * @param ccmClass The class to get attributes for.
     * 
     * @return A vector with zero or more association ends.
     */
    private Vector usedInRelationAsFK(String attributeName, ICcmClass ccmClass) {
        ICcmAssociationEnd[] associations = ccmClass.getAssociations();
        Vector result = new Vector();

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd associationEnd = associations[i];

            // link associations holding the foreign key
            if (associationEnd.getAggregation() == ICcmAssociationEnd.AGGREGATION_NONE &&
                associationEnd.hasForeignKey()) {
                ICcmAttribute[] locals = associationEnd.getAttributes();

                for (int j = 0; j < locals.length; j++) {
                    if (attributeName.equals(locals[j].getName())) {
                        result.addElement(associationEnd);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds a parameter to the query object in the generated business object code using the names
     * and type information given in the specified parameter.
     * 
     * @param indent The indent level.
     * @param otherAttribute The attribute on the other side of the association.
     * @param paramAttribute The attribute to use in the XQL statement.
     * @param localAttribute The local attribute being compared with the other side.
     */
    protected void addQueryParameterForRelation(int indent, ICcmAttribute otherAttribute,
                                                ICcmAttribute paramAttribute,
                                                ICcmAttribute localAttribute)
        throws IOException {
        // Example: local Java name custId with remote type i4 gives "new Integer(getCustId())".
        // Types without a constructor entry pass the getter value as is.
        String paramValue = "get" + firstToUpper(localAttribute.getJavaName(false)) + "()";

        String constructor = type2constructor(otherAttribute.getType().getName());
        if (constructor != null)
            paramValue = "new " + constructor + "(" + paramValue + ")";

        // type2queryType throws for a type without a mapping, which stops generation of this file.
        addQueryParameterForRelation(indent, "query", QueryDef
                                                               .getParamName(paramAttribute),
                                     QueryDef.getColumnName(otherAttribute, true, false), type2queryType(otherAttribute
                                                                                                          .getType().getName()),
                                     paramValue);
    }

    /**
     * Writes the addParameter call; child classes may override it to change the order of the
     * parameters being passed.
     * 
     * @param indent The indent level.
     * @param queryObject The name of the query object.
     * @param paramName The name of the parameter expression.
     * @param paramColumn The name of the column expression.
     * @param paramType The type expresion.
     * @param paramValue The parameter value itself.
     */
    protected void addQueryParameterForRelation(int indent, String queryObject, String paramName,
                                                String paramColumn, String paramType,
                                                String paramValue)
        throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        myWriter.writeln(indent, queryObject + ".addParameter(\"" + paramName + "\", \"" +
                                 paramColumn + "\", " + paramType + ", " + paramValue + ");");
    }

    /**
     * Writes the <setNull> method.
     * 
     * @param ccmClass The class to which the method is to be added.
     * @param indent The indent level of the method.
     */
    protected void writeSetNull(ICcmClass ccmClass, int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();
        boolean methodWritten = false;
        boolean firstTime = true;

        ICcmAttribute[] attributes = getAttributes(ccmClass);

        for (int i = 0; i < attributes.length; i++) {
            ICcmAttribute attribute = attributes[i];

            // Write the code to setnull the attribute which is used in the relationship,
            // only if the attribute participates in a relation

            Vector relations = usedInRelationAsFK(attribute.getName(), ccmClass);

            if (relations.size() > 0) {
                // setNull is overridden only if at least one attribute is a foreign key. It calls
                // super first, then an if / else if chain on the element name.
                if (!methodWritten) {
                    myWriter.writeln(indent, "public void setNull(String element)");
                    myWriter.writeln(indent, "{");
                    myWriter.writeln(indent + 1, "super.setNull(element);");
                    methodWritten = true;
                    firstTime = true;
                }

                // Example output: "if (ATTR_a.equals(element))", then "else if
                // (ATTR_b.equals(element))", each block clearing the relations that use that
                // attribute.
                myWriter.writeln(indent + 1, (firstTime ? "" : "else ") + "if ("
                                             + makeElementName(attribute)
                                             + ".equals(element))");
                myWriter.writeln(indent + 1, "{");
                for (int j = 0; j < relations.size(); j++) {
                    ICcmAssociationEnd relation = (ICcmAssociationEnd) relations.elementAt(j);

                    myWriter.writeln(indent + 2, "this.updateSingleRelation("
                                                 + makeRelationName(relation) + ", false);");
                }
                myWriter.writeln(indent + 1, "}");
                firstTime = false;
            }
        }
        if (methodWritten) {
            myWriter.writeln(indent, "}");
        }
    }

    /**
     * Write all defined operations in the class.
     * 
     * @param ccmClass The class in which the operations are defined.
     * @param isBaseClass True if writing a base class.
     * @param indent The indent level.
     */
    private void writeMethods(ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException {
        ICcmOperation[] bsfMethods = ccmClass.getOperations();

        for (int i = 0; i < bsfMethods.length; i++) {
            ICcmOperation bsfMethod = bsfMethods[i];
            int implementation = bsfMethod.getJavaImplementation();

            switch (implementation) {
            case ICcmOperation.IMPLEMENTATION_GET_SINGLE:
            case ICcmOperation.IMPLEMENTATION_GET_NEXT:
            case ICcmOperation.IMPLEMENTATION_GET_PREVIOUS:
                // GET_SINGLE, GET_NEXT and GET_PREVIOUS each give one method. Other implementation
                // kinds write nothing. The update methods always follow the operations.
                writeDefaultMethod(ccmClass, bsfMethod, isBaseClass, implementation,
                                   indent);
                break;
            case ICcmOperation.IMPLEMENTATION_GET_RANGE:
                // Write the method, then write a similar method with the cursor parameter toggled
                writeDefaultMethod(ccmClass, bsfMethod, isBaseClass, implementation,
                                   indent);
                // resetCursor changes the operation in the model itself. The second write
                // therefore gets the opposite cursor state, giving one overload with and one
                // without a cursor. The operation stays toggled after this method, so the next
                // pass, e.g. the extension class, starts from the other state.
                resetCursor(bsfMethod, ICcmOperation.IMPLEMENTATION_GET_RANGE);
                writeDefaultMethod(ccmClass, bsfMethod, isBaseClass, implementation,
                                   indent);
                break;
            case ICcmOperation.IMPLEMENTATION_SIGNATURE:
                writeMethodSignature(ccmClass, bsfMethod, isBaseClass, indent);
                break;
            default:
                break;
            }
        }

        // write the update method
        writeUpdateMethods(ccmClass, isBaseClass, indent);
    }

    /**
     * Writes a (USS) method to access the business data.
     * 
     * @param ccmClass The class that should be written.
     * @param method The method that shall be written.
     * @param isBaseClass True if parent is for base class.
     * @param implementation The type of implementation to be written (1 exact match, 2 between,
     *            3 following, 4 preceding)
     * @param indent The indentation level.
     */
    private void writeDefaultMethod(ICcmClass ccmClass, ICcmOperation method,
                                    boolean isBaseClass, int implementation, int indent)
        throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        // If information is not present for columns in view class, we expect the user to supply
        // the query on the child classes.
        if (!isBaseClass) {
            // Placement rule: a view class with unmapped attributes gets the query method in the
            // extension class only, and the base class skips it (see the else branch). Any other
            // view class gets it in the base class only. A non-view class never gets it in the
            // extension class.
            if (ccmClass instanceof ICcmViewClass &&
                !QueryDef.hasUnmappedAttributes(ccmClass)) {
                return;
            }
            // custom classes - write only for viewClass. For non-viewClass, there's
            // no implementation on the custom class
            else if (!(ccmClass instanceof ICcmViewClass)) {
                return;
            }
        }
        else {
            if (ccmClass instanceof ICcmViewClass && QueryDef.hasUnmappedAttributes(ccmClass)) {
                // base classes of view classes with unmapped attributes get no implementation
                return;
            }
        }

        // only static methods
        if (method.getOwnerScope() != ICcmFeature.SCOPE_CLASS)
            return;

        // some sanity checks for viewClasses
        int classType = 0;
        // The checks apply only to view classes that have no base class according to
        // Helper.getBaseClass.
        if (ccmClass instanceof ICcmViewClass &&
            Helper.getBaseClass((ICcmViewClass) ccmClass) == null) {
            classType = ((ICcmViewClass) ccmClass).getClassType();

            // No method is written for a DB_DERIVED class without a derived-from class, a DB_QUERY
            // class without a query, an INHERITS class without a table-mapped ancestor, or any
            // DB_CUSTOM class.
            if (classType == ICcmViewClass.TYPE_DB_DERIVED &&
                    (((ICcmViewClass) ccmClass).getDerivedFromClass() == null) ||
                (classType == ICcmViewClass.TYPE_DB_QUERY
                            && (((ICcmViewClass) ccmClass).getQuery() == null)) ||
                (classType == ICcmViewClass.TYPE_INHERITS &&
                        getClassThatMapsToTable(ccmClass) == null) ||
                (classType == ICcmViewClass.TYPE_DB_CUSTOM)) {
                return;
            }
        }

        // simple definitions
        ICcmParameter returnParameter = method.getReturnParameter();
        String returnType = makeJavaType(returnParameter);
        String javaClassName = ccmClass.getJavaName(false);

        // write the first line
        // public static %javaType% %name% (...)
        // {

        boolean isMultiOcc = returnParameter.getMultiplicity().isUnlimitedUpperBound();

        ICcmParameter[] parameters = method.getParameters();

        // add the parameters.
        myWriter.writeln(indent, PUBLIC_MODIFIER + "static " + returnType + " " + method.getName() +
                                 composeMethodParameters(method, isBaseClass));

        if (returnType.equals(STR_BUS_OBJECT_ITERATOR)) {
            addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR,
                               isBaseClass);
        }

        myWriter.writeln(indent, "{");

        // insert code for a mapping in the XQL, in case we have flattened associations
        String mappingName = "qMapping";
        // This may emit a String[][] qMapping declaration; it must come before the query text so
        // the setResultMapping call further down can refer to it.
        boolean mappingRequired = writeQueryMapping(mappingName, ccmClass, indent + 1, false);

        boolean hasCursor = false;

        // do a first check of the parameters and compose it into a XQL "where".
        QueryDef qd = QueryDef.makeQueryDef(ccmClass, getClassThatMapsToTable(ccmClass));

        // See if the query refers to multiple tables. In that case, table names must be added to
        // column name
        boolean prefixTable = qd.getFrom().indexOf(',') > 0;

        // The clause starts with the query definition's own condition, and parameter filters are
        // appended after " and ". Example: "X = 1" plus one exact-match parameter p gives "X = 1
        // and COL = :p".
        StringBuffer sb = new StringBuffer();

        // start with the where clause of the query definition, if any
        if (qd.getWhere() != null) {
            sb.append(qd.getWhere().trim());
        }

        // in the where clause we process all parameters
        if (parameters.length > 0) {
            // Parameter filters are added only when the operation has parameters, so
            // parameters.length - 1 in the range branch never indexes -1.
            if (sb.length() != 0) {
                sb.append(STR_AND);
            }

            /*
             * exact match: write all parameters as filters, e.g.
             * "field1 = :field1 and field2 = :field2"
             */
            if (implementation == ICcmOperation.IMPLEMENTATION_GET_SINGLE) {
                // Exact match: each linked parameter adds "COL = :name". Example: parameters id
                // and cursor give "ID = :id", with hasCursor set and no trailing " and ".
                for (int i = 0; i < parameters.length; i++) {
                    ICcmParameter parameter = parameters[i];
                    ICcmAttribute linkedAttribute = parameter.getLinkedAttribute();

                    if (linkedAttribute == null) {
                        // remember if the method has a cursor parameter
                        if (Helper.isCursorParameter(parameter)) {
                            hasCursor = true;
                        }
                    } else {
                        // Column names are qualified with the table only when the FROM part of the
                        // query definition contains a comma, meaning more than one table.
                        sb.append(QueryDef.getColumnName(linkedAttribute, prefixTable, true));
                        sb.append(" = :");
                        sb.append(parameter.getName());

                        // check if we can go further with the next field
                        if (i < parameters.length - 1) {
                            if (Helper.isCursorParameter(parameters[i + 1])) {
                                // skip anything further
                            } else {
                                // add the " and " to it.
                                sb.append(STR_AND);
                            }
                        }
                    }
                }
            }

            /*
             * between: parameters come in pairs, e.g.
             * "field1 between :p_from1 and :p_to1 and field2 between :p_from2 and :p_to2"
             */
            else if (implementation == ICcmOperation.IMPLEMENTATION_GET_RANGE) {
                // Parameters are taken in pairs (from, to), and each pair becomes "COL between
                // :from and :to". An odd trailing parameter, normally the cursor, is not paired.
                // Example: p1, p2, cursor gives "COL1 between :p1 and :p2".
                for (int i = 0; i + 1 < parameters.length; i += 2) {
                    ICcmParameter paramFrom = parameters[i];
                    ICcmParameter paramTo = parameters[i + 1];

                    sb.append(QueryDef.getColumnName(paramFrom.getLinkedAttribute(),
                                                     prefixTable, true));
                    sb.append(" between :");
                    sb.append(paramFrom.getName());
                    sb.append(" and :");
                    sb.append(paramTo.getName());

                    // check if we can go further with the next field
                    if (i < parameters.length - 2) {
                        // The " and " joiner is left out when the next parameter is the cursor, so
                        // no dangling " and " ends the clause.
                        if (Helper.isCursorParameter(parameters[i + 2])) {
                            // skip anything further
                        } else {
                            // add the " and " to it.
                            sb.append(STR_AND);
                        }
                    }
                }

                // See if the last parameter is the cursor parameter.
                hasCursor = Helper.isCursorParameter(parameters[parameters.length - 1]);
            }

            /*
             * following / preceding: combined with an ordering criterion, e.g.
             * "(field1 > :f1) or (field1 = :f1 and field2 > :f2)" ordered by field1, field2
             * ascending (following) or descending (preceding).
             */
            else if (implementation == ICcmOperation.IMPLEMENTATION_GET_NEXT
                     || implementation == ICcmOperation.IMPLEMENTATION_GET_PREVIOUS) {
                // lower than/greater than
                boolean ascending = (implementation == ICcmOperation.IMPLEMENTATION_GET_NEXT);
                String comparator = (ascending) ? " > " : " < ";

                boolean parameterDone = false;
                // Example for GET_NEXT with linked parameters a and b on columns A and B: the
                // where part is "(A > :a) or (A = :a and B > :b)" and the order is "A asc, B asc".
                // GET_PREVIOUS uses " < " and " desc". Parameters without a linked attribute add
                // no condition.
                for (int i = 0; i < parameters.length; i++) {
                    ICcmParameter parameter = parameters[i];
                    ICcmAttribute linkedAttribute = parameter.getLinkedAttribute();

                    if (linkedAttribute == null) {
                        // remember if the method has a cursor parameter
                        if (Helper.isCursorParameter(parameter)) {
                            hasCursor = true;
                        }
                    } else {
                        if (parameterDone) {
                            sb.append(" or ");
                        } else {
                            parameterDone = true;

                        }

                        sb.append("(");

                        // Every earlier parameter is fixed by equality before this one is
                        // compared, which yields the lexicographic "after/before this key"
                        // condition.
                        for (int j = 0; j < i; j++) {
                            ICcmParameter parameter2 = parameters[j];

                            sb.append(QueryDef.getColumnName(parameter2.getLinkedAttribute(),
                                                             prefixTable, true));
                            sb.append(" = :");
                            sb.append(parameter2.getName());
                            sb.append(STR_AND);
                        }
                        sb.append(QueryDef.getColumnName(linkedAttribute, prefixTable, true));
                        sb.append(comparator);
                        sb.append(":");
                        sb.append(parameter.getName());

                        sb.append(")");
                    }
                }

                // order by all linked attributes in the direction of the method
                StringBuffer sbOrderBy = new StringBuffer();
                parameterDone = false;
                String order = ascending ? " asc" : " desc";
                for (int i = 0; i < parameters.length; i++) {
                    ICcmParameter parameter = parameters[i];
                    ICcmAttribute linkedAttribute = parameter.getLinkedAttribute();

                    if (linkedAttribute != null) {
                        if (!parameterDone) {
                            parameterDone = true;
                        } else {
                            sbOrderBy.append(", ");
                        }
                        sbOrderBy.append(QueryDef.getColumnName(linkedAttribute, prefixTable, true));
                        sbOrderBy.append(order);
                    }
                }
                // The order-by lists every linked attribute in parameter order, e.g. "A asc, B
                // asc", so the result order matches the comparison above.
                qd.setOrderby(sbOrderBy.toString());
            }
        }

        // Explicit where clause in the method signature
        qd.setWhere(sb.toString());

        // for query based view classes advise the user to verify the query
        if (ccmClass instanceof ICcmViewClass && (classType = ((ICcmViewClass) ccmClass).getClassType()) == ICcmViewClass.TYPE_DB_QUERY) {
            myWriter.writeln(indent + 1, "//If the query spawns multiple tables or uses joins or alias names for");
            myWriter.writeln(indent + 1, "//column and/or table names, then it is recommended to verify the generated");
            myWriter.writeln(indent + 1, "//query and update it.");
            myWriter.writeln(indent + 1, COMMENT_FOR_CUSTOMIZATION_IN_THE_EXTENSION_CLASS);
            myWriter.writeln();
        }
        
        // The query definition text is embedded in a Java string literal.
        myWriter.writeln(indent + 1, "String queryText = \"" + qd.makeString() + "\";");
        myWriter.writeln(indent + 1, "QueryObject query = new QueryObject(queryText);");
        addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_QUERY_OBJECT, isBaseClass);

        // The next lines are constructions of all parameters for the query.
        for (int i = 0; i < parameters.length; i++) {
            // ignore cursors because that must be integrated in the query construction itself.
            if (Helper.isCursorParameter(parameters[i]))
                continue;

            // Cursor parameters are left out here because they are applied with
            // query.setCursor(cursor), not as query parameters.
            addQueryParameterForGetObject(2, parameters[i]);
        }

        myWriter.writeln(indent + 1, "query.setResultClass("
                                     + javaClassName + CLASS_EXTN_WITH_STMT_CLOSURE);

        // if we have a cursor, then set it.
        if (hasCursor) {
            // The generated code refers to a parameter named cursor, the name resetCursor looks up
            // and adds.
            myWriter.writeln(indent + 1, "query.setCursor(cursor);");
        }

        // View class results are marked transient. The result mapping is either the explicit
        // qMapping or MAP_FLATTEN with no mapping table.
        if (ccmClass instanceof ICcmViewClass) {
            // Set the transient result.
            myWriter.writeln(indent + 1, "query.setTransientResult(true);");
            // Write the result mapping as specified
            if (mappingRequired) {
                myWriter.writeln(indent + 1, "query.setResultMapping(QueryObject.MAP_SPECIFIED, "
                                             + mappingName + ");");
                addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_QUERY_OBJECT, isBaseClass);
            } else {
                myWriter.writeln(indent + 1,
                                 "query.setResultMapping(QueryObject.MAP_FLATTEN, null);");
                addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_QUERY_OBJECT, isBaseClass);
            }

            // For view classes the return statement is written by
            // writeCommentsForUnMappedAttributes, after the association queries; the else branch
            // returns directly.
            writeAssociationQueries((ICcmViewClass) ccmClass, 2, 1,
                                    isBaseClass);

            // Write the comments for unmapped attributes
            writeCommentsForUnMappedAttributes(ccmClass, method, isBaseClass, implementation,
                                               indent, isMultiOcc);
        } else {
            if (isMultiOcc) {
                myWriter.writeln(indent + 1, "return query.getObjects();");
            } else {
                myWriter.writeln(indent + 1, RETURN_WITH_EXPRESSION + javaClassName + ")query.getObject();");
            }
        }

        myWriter.writeln(indent, "}");
        myWriter.writeln();
    }

    /**
     * Retrieves the first non-view class this class inherits from, skipping view classes of
     * class type 6.
     * 
     * @param ccmClass
     * @return The class that maps to a table, or null if there is none.
     */
    protected ICcmClass getClassThatMapsToTable(ICcmClass ccmClass) {
        ICcmClassifier inheritsFrom = ccmClass.getInheritsFrom();

        // Example: V1 (INHERITS) → V2 (INHERITS) → table class T returns T. If the chain ends at a
        // view class of any other type, or at nothing, the result is null.
        while (inheritsFrom != null && inheritsFrom instanceof ICcmViewClass
               && ((ICcmViewClass) inheritsFrom).getClassType() == ICcmViewClass.TYPE_INHERITS) {
            inheritsFrom = inheritsFrom.getInheritsFrom();
        }

        if (inheritsFrom instanceof ICcmClass && inheritsFrom instanceof ICcmViewClass == false) {
            return (ICcmClass) inheritsFrom;
        }

        return null;
    }

    /**
     * Write the comments for all unmapped attributes, if there are any such attributes in the view
     * class.
     * 
     * @param ccmClass The class from which unmapped attributes are to be retrieved.
     * @param method The method for which the code is written.
     * @param isBaseClass True if writing code for a base class.
     * @param implementation The implementation type.
     * @param indent The indent level.
     * @param isMultiOcc True if the relation is multi-occurring.
     */
    private void writeCommentsForUnMappedAttributes(ICcmClass ccmClass, ICcmOperation method,
                                                    boolean isBaseClass, int implementation,
                                                    int indent,
                                                    boolean isMultiOcc)
        throws IOException
    {
        BsfFileWriter myWriter = getFileWriter();

        // The query result is kept in a local variable so the unmapped-attribute comments can be
        // placed between the query and the return. The single-object name is "a" plus the class
        // name, e.g. aOrder.
        if (isMultiOcc) {
            myWriter.writeln(indent + 1,
                             "" + STR_BUS_OBJECT_ITERATOR + " itr = query.getObjects();");
            addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR,
                               isBaseClass);
        } else {
            myWriter.writeln(indent + 1, ccmClass.getJavaName(false) + " a" +
                                         ccmClass.getJavaName(false) + " = (" +
                                         ccmClass.getJavaName(false) +
                                         ")query.getObject();");
        }

        ICcmAttribute[] unmappedAttributes = QueryDef.getUnMappedAttributesOfClass(ccmClass);

        boolean headerCommentExists = false;

        if (unmappedAttributes != null && unmappedAttributes.length > 0) {
            myWriter.writeln();

            myWriter.writeln(indent + 1, COMMENT_FOR_ATTRIBUTE_INITIALIZATION);

            myWriter.writeln(indent + 1, COMMENT_FOR_CUSTOMIZATION_IN_THE_EXTENSION_CLASS);

            headerCommentExists = true;

            for (int i = 0; i < unmappedAttributes.length; i++) {
                myWriter.writeln(indent + 1, "//" + unmappedAttributes[i].getName());
            }
        }
        // Now write the comments for unmapped attributes in Associations
        writeUnmappedAttributesInAssociations(ccmClass, headerCommentExists, indent,
                                              isBaseClass);

        if (isMultiOcc) {
            myWriter.writeln(indent + 1, "return itr;");
        } else {
            myWriter.writeln(indent + 1, "return a" + ccmClass.getJavaName(false) + ";");
        }
    }

    /**
     * Writes the unmapped attributes in the associations
     * 
     * @param ccmClass
     * @param headerCommentExists
     * @param indent
     * @param isBaseClass
     * @throws IOException
     */
    private void writeUnmappedAttributesInAssociations(ICcmClass ccmClass,
                                                       boolean headerCommentExists, int indent,
                                                       boolean isBaseClass)
        throws IOException
    {
        // Recurses through each participant, so unmapped attributes of deeper derived aggregations
        // are listed too. The header is written only once per call chain level.
        if (ccmClass != null) {
            // Get all association ends which can represent associations/aggregations which are with
            // the same view
            ICcmAssociationEnd[] associations = CustomBusObjectClassWriter.getDerivedNonRequiredAggregations(ccmClass);
            if (associations != null) {
                for (int i = 0; i < associations.length; i++) {
                    ICcmAssociationEnd thisEnd = associations[i];
                    ICcmAssociationEnd otherEnd = thisEnd != null
                                                                 ? thisEnd.getOtherAssociationEnd()
                                                                 : null;
                    ICcmClassifier classifier = otherEnd != null ? otherEnd.getParticipant() : null;
                    BsfFileWriter myWriter = getFileWriter();
                    if (classifier != null) {
                        if (classifier instanceof ICcmClass) {
                            if (QueryDef.hasUnmappedAttributes((ICcmClass) classifier)) {
                                if (!headerCommentExists) {
                                    myWriter.writeln();

                                    myWriter.writeln(indent + 1, COMMENT_FOR_ATTRIBUTE_INITIALIZATION);

                                    myWriter
                                            .writeln(indent + 1,
                                                     COMMENT_FOR_CUSTOMIZATION_IN_THE_EXTENSION_CLASS);

                                    headerCommentExists = true;
                                }
                                // Write the unmapped attributes for this class
                                _writeUnmappedAttributesInAssociations((ICcmClass) classifier, indent,
                                                                       isBaseClass);
                            }

                            // Process to check any association is present with classifier.
                            writeUnmappedAttributesInAssociations((ICcmClass) classifier,
                                                                  headerCommentExists, indent,
                                                                  isBaseClass);
                        }
                    } else {
                        if (QueryDef.hasUnmappedAttributes((ICcmClass) classifier)) {
                            if (!headerCommentExists) {
                                myWriter.writeln();

                                myWriter.writeln(indent + 1, COMMENT_FOR_ATTRIBUTE_INITIALIZATION);
                                myWriter
                                        .writeln(indent + 1,
                                                 COMMENT_FOR_CUSTOMIZATION_IN_THE_EXTENSION_CLASS);
                                headerCommentExists = true;
                            }
                            // Write the unmapped attributes for this class
                            _writeUnmappedAttributesInAssociations((ICcmClass) classifier, indent,
                                                                   isBaseClass);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes only the attribute names as comment lines, without header or recursion. Callers write
     * the header first.
     */
    private void _writeUnmappedAttributesInAssociations(ICcmClass ccmClass, int indent,
                                                        boolean isBaseClass)
        throws IOException
    {
        if (ccmClass != null) {
            BsfFileWriter myWriter = getFileWriter();
            ICcmAttribute[] unmappedAttributes = QueryDef.getUnMappedAttributesOfClass(ccmClass);

            if (unmappedAttributes != null && unmappedAttributes.length > 0) {
                for (int i = 0; i < unmappedAttributes.length; i++) {
                    myWriter.writeln(indent + 1, "//" + unmappedAttributes[i].getName());
                }
            }
        }
    }

    /**
     * Writes a query mapping (parameter mapping).
     * 
     * @param mappingName The name of the generated mapping variable.
     * @param ccmClass The class to be written.
     * @param indent The indent level.
     * @param mappingRequired Indicates if the mapping is required or not. This is true if the
     *            method belongs to a dedicated class
     * @return True if mapping is required, false otherwise
     */
    public boolean writeQueryMapping(String mappingName, ICcmClass ccmClass, int indent,
                                     boolean mappingRequired)
        throws IOException
    {
        // Fetch the mapping source and target names
        Vector vSource = new Vector();
        Vector vTarget = new Vector();
        String prefix = "";
        boolean requiresMapping = false;
        // With mappingRequired true, all attributes are collected as well, with an empty prefix.
        // writeDefaultMethod passes false, which collects only association paths, each prefixed
        // with the class name and '/'.
        if (mappingRequired) {
            // Create a mapping for the dedicated class
            requiresMapping = makeQueryMapping(vSource, vTarget, ccmClass, prefix, mappingRequired);

        } else {
            // Example: class Order gives the source and target prefix "Order/".
            String sourcePrefix = ccmClass.getName() + '/';
            String targetPrefix = ccmClass.getName() + '/';

            // prefix the elements with the root element which is similar to the class name
            requiresMapping = makeQueryMapping(vSource, vTarget, ccmClass, sourcePrefix,
                                               targetPrefix, mappingRequired);
        }

        // for inheriting view classes a mapping is only needed if a name changes
        if (requiresMapping && ccmClass instanceof ICcmViewClass &&
            ((ICcmViewClass) ccmClass).getClassType() == ICcmViewClass.TYPE_INHERITS) {
            // Inheriting view classes keep the mapping only if some source path differs from its
            // target. Otherwise the result maps without a table.
            requiresMapping = checkAnyNameChange(vSource, vTarget);
        }

        // If any flattened associations or aggregation data is present then write the mapping
        // definition
        if (requiresMapping) {
            BsfFileWriter myWriter = getFileWriter();
            // Write the mapping array declaration.
            myWriter.writeln(indent, "String[][] " + mappingName + " = new String[][]{");
            int nrMapping = vSource.size();
            // Next write down all the mapping.
            // i.e from local variable name to actual element name in XML document as per
            // hierarchial order.
            for (int i = 0; i < nrMapping; i++) {
                // Each pair is written as one row, source first. Example: { "Order/lines",
                // "Order/Line" },
                myWriter.writeln(indent + 2, "{ \"" + vSource.elementAt(i) + "\", \"" + vTarget
                                                                                          .elementAt(i) + "\" },");
            }

            // In case of dedicated classes use wild card mapping i.e All other fields should
            // directly map to the received data.
            if (ccmClass instanceof ICcmViewClass &&
                ((ICcmViewClass) ccmClass).getClassType() == ICcmViewClass.TYPE_INHERITS) {
                // The wildcard row maps every element not listed above unchanged. It is written
                // only for inheriting view classes.
                myWriter.writeln(indent + 2, "{ \"*\", null },");
            }

            myWriter.writeln(indent + 1, "};");
        }

        return requiresMapping;
    }

    /**
     * Collects the source and target paths of the derived (non-link) associations of a class,
     * recursively.
     * 
     * @param vSource the vector to add every path to map from.
     * @param vTarget the vector to add every path to map to.
     * @param ccmClass the class to generate the mapping for.
     * @param sourcePrefix the prefix of the source paths.
     * @param targetPrefix the prefix of the target paths.
     * @param mappingRequired true if a mapping is already known to be required.
     * @return True if a mapping is required.
     */
    private boolean makeQueryMapping(Vector vSource, Vector vTarget, ICcmClassifier ccmClass,
                                     String sourcePrefix, String targetPrefix,
                                     boolean mappingRequired)
    {
        // All the mappings needs to be written in the hierarchial order, first parent with parent
        // and followed by the child element of the parent and thereby continuing.

        boolean requiresMapping = mappingRequired;
        ICcmAssociationEnd[] associations = ccmClass.getAssociations();

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd end = associations[i];
            // only derived associations which are not links
            if (QueryDef.isDerivedAssociation(end) && end.getAggregation() != ICcmAssociationEnd.AGGREGATION_NONE) {
                ICcmClassifier otherEndClass = end.getOtherAssociationEnd()
                                                       .getParticipant();
                ICcmClassifier thisEndClass = end.getParticipant();

                String newSourcePrefix = sourcePrefix;
                String newTargetPrefix = targetPrefix;
                ICcmAssociation association = end.getAssociation();
                boolean isFlattenedAssociation = (association instanceof ICcmViewClassAssociation && ((ICcmViewClassAssociation) association)
                                                                                                            .getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN);

                boolean nested = ((association instanceof ICcmViewClassAssociation) && (((ICcmViewClassAssociation) association)
                                                                                                .getLayout() == ICcmViewClassAssociation.LAYOUT_NESTED));
                // Any nested or flattened view association forces a mapping, also when reached
                // through recursion.
                requiresMapping = (requiresMapping || nested || isFlattenedAssociation);

                if (association instanceof ICcmViewClassAssociation) {
                    ICcmViewClassAssociation viewClassAssociation = (ICcmViewClassAssociation) association;

                    ICcmAssociationEnd thisDerivedFromEnd = viewClassAssociation.getDerivedFromAssociationEnd(end);

                    String sourceMapping = sourcePrefix + thisDerivedFromEnd.getName();
                    String targetMapping = null;
                    // Nested example: prefix "Order/", derived-from end "lines", other class Line
                    // gives source "Order/lines" and target "Order/Line". Children continue under
                    // "Order/lines/" → "Order/Line/".
                    if (nested) {
                        targetMapping = targetPrefix + otherEndClass.getName();
                        newSourcePrefix = sourcePrefix + thisDerivedFromEnd.getName() + '/';
                        newTargetPrefix = targetPrefix + otherEndClass.getName() + '/';
                    } else if (isFlattenedAssociation) {
                        // Flattened example: source "Order/lines" maps to target "Order/".
                        // Children continue with source prefix "Order/lines/" while the target
                        // prefix stays "Order/", so their elements land on the parent level.
                        newSourcePrefix = sourcePrefix + thisDerivedFromEnd.getName() + '/';

                        targetMapping = targetPrefix;
                        if (targetPrefix.equals(thisEndClass.getName() + '/')) {
                            newTargetPrefix = targetPrefix;
                        } else {
                            targetMapping = targetPrefix;
                        }
                    }
                    // A view association that is neither nested nor flattened adds its source path
                    // with a null target.
                    vSource.addElement(sourceMapping);
                    vTarget.addElement(targetMapping);
                }

                // The recursion runs for every derived non-link association, even a non-view one
                // that added no pair, so deeper view associations are still reached.
                boolean ret = makeQueryMapping(vSource, vTarget, otherEndClass, newSourcePrefix,
                                               newTargetPrefix, requiresMapping);
                requiresMapping = (requiresMapping || ret);
            }
        }
        return requiresMapping;
    }

    /**
     * Collects the source and target paths of all attributes of a class, and recursively of its
     * derived (non-link) associations.
     * 
     * @param vSource the vector to add every path to map from.
     * @param vTarget the vector to add every path to map to.
     * @param ccmClass the class to generate the mapping for.
     * @param prefix the prefix of the target paths.
     * @param mappingRequired true if a mapping is already known to be required.
     * @return True if a mapping is required.
     */
    private boolean makeQueryMapping(Vector vSource, Vector vTarget, ICcmClassifier ccmClass,
                                     String prefix, boolean mappingRequired)
    {
        // All the mappings needs to be written in the hierarchial order, first parent with parent
        // and followed by the child element of the parent and thereby continuing.
        boolean requiresMapping = mappingRequired;
        ICcmAttribute[] attributes = ccmClass.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            ICcmAttribute attribute = attributes[i];

            // Example: prefix "Line/" and attribute qty give source "qty" and target "Line/qty". A
            // level's attributes are added before those of its associations.
            String source = attribute.getName();
            String target = prefix + source;

            vSource.addElement(source);
            vTarget.addElement(target);
        }

        // First write all the attributes of the class and following that the associations.
        ICcmAssociationEnd[] associations = ccmClass.getAssociations();

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd end = associations[i];
            // only derived associations which are not links
            if (QueryDef.isDerivedAssociation(end) && end.getAggregation() != ICcmAssociationEnd.AGGREGATION_NONE) {
                ICcmAssociation association = end.getAssociation();

                boolean nested = ((association instanceof ICcmViewClassAssociation) && (((ICcmViewClassAssociation) association)
                                                                                                .getLayout() == ICcmViewClassAssociation.LAYOUT_NESTED));

                requiresMapping = (requiresMapping || nested);

                ICcmClassifier otherEndClass = end.getOtherAssociationEnd()
                                                       .getParticipant();

                // Only nested associations add a path level. Other derived associations keep the
                // prefix, so their attributes map to the same level.
                String newPrefix = (nested) ? prefix + otherEndClass.getName() + '/' : prefix;

                boolean ret = makeQueryMapping(vSource, vTarget, otherEndClass, newPrefix,
                                               requiresMapping);

                requiresMapping = (requiresMapping || ret);
            }
        }

        return requiresMapping;
    }

    /**
     * Checks if any source name differs from its target name.
     * 
     * @param source All the source element paths
     * @param target All the target element paths
     * @return True if any source differs from its target, or both are null.
     */
    private boolean checkAnyNameChange(Vector source, Vector target) {
        int nrElements = source.size();
        for (int i = 0; i < nrElements; i++) {
            String s = (String) source.elementAt(i);
            // source and target are parallel vectors; target must hold at least as many elements.
            // A non-null source with a null target also counts as a change, because equals(null)
            // is false.
            if ((s != null && !s.equals(target.elementAt(i))) ||
                (s == null && target.elementAt(i) == null)) {
                // If source name is not equal to the target name then a change is required;
                // a null source with a null target counts as a change as well.
                return true;
            }
        }

        return false;
    }

    /**
     * Writes a query code to retrieve all sub elements of the related objects of aggregations,
     * compositions and associations.
     * 
     * @param viewClass The class for which the code is being generated.
     * @param indent The indent level.
     * @param associationLevel The nesting level of the association query (1 for the top level).
     * @param isBaseClass True if the class is a base class
     */
    protected abstract void writeAssociationQueries(ICcmViewClass viewClass, int indent, int associationLevel,
                                                    boolean isBaseClass)
        throws IOException;

    /**
     * Adds a parameter to the query object in the generated business object code using the names
     * and type information given in the specified parameter.
     * 
     * @param indent The indent level.
     * @param parameter The parameter to use.
     */
    public void addQueryParameterForGetObject(int indent, ICcmParameter parameter)
        throws IOException {
        String paramName = parameter.getName();
        String paramColumn = QueryDef.getColumnName(parameter.getLinkedAttribute(), true, false);
        String paramType = type2queryType(parameter.getType().getName());
        String paramValue = paramName;

        // Example: parameter p of type i8 is passed as "new Long(p)". A string parameter is passed
        // as p.
        String constructor = type2constructor(parameter.getType().getName());
        if (constructor != null)
            paramValue = "new " + constructor + "(" + paramValue + ")";

        BsfFileWriter myWriter = getFileWriter();

        myWriter
                .writeln(indent, "query.addParameter(\"" + paramName + "\", \"" + paramColumn +
                                 "\", " + paramType + ", " + paramValue + ");");
    }

    /**
     * Writes a method signature.
     * 
     * @param ccmClass The class where the method needs to be created.
     * @param method The method signature to write.
     * @param isBaseClass True if the method is to be written in a base class.
     * @param indent The indent level.
     */
    public void writeMethodSignature(ICcmClass ccmClass, ICcmOperation method, boolean isBaseClass,
                                     int indent)
        throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        // get and process the return type
        ICcmParameter returnParameter = method.getReturnParameter();
        ICcmClassifier returnType = (returnParameter == null) ? null : returnParameter
                                                                                        .getType();

        boolean isStatic = (method.getOwnerScope() == ICcmFeature.SCOPE_CLASS);
        String methodSignature = makeJavaType(returnParameter) + " " + method.getName()
                                 + composeMethodParameters(method, isBaseClass);

        if (isBaseClass) {
            if (!isStatic) {
                myWriter.writeln(indent, "public abstract " + methodSignature + ";");

                if (makeJavaType(returnParameter).equals(STR_BUS_OBJECT_ITERATOR)) {
                    addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR,
                                       isBaseClass);

                }
            }
        } else {
            myWriter.writeln(indent, PUBLIC_MODIFIER + (isStatic ? "static " : "") + methodSignature);

            if (makeJavaType(returnParameter).equals(STR_BUS_OBJECT_ITERATOR)) {
                addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR,
                                   isBaseClass);
            }
            myWriter.writeln(indent, "{");
            myWriter.writeln(indent + 1, TODO_IMPLEMENT);
            if (returnType != null) {
                // Example: return type i4 gives "return (int)0;". Types without an entry in
                // s_type2defaultValue give "return null;".
                myWriter.writeln(indent + 1, "return " + getDefaultJavaValue(returnType) + ";");
            }
            myWriter.writeln(indent, "}");
        }

        myWriter.writeln();
    }

    /**
     * Builds and returns the string for the parameters in a java Method Eg. (int p_1, String p_2)
     */
    public String composeMethodParameters(ICcmOperation method, boolean isBaseClass) {
        String backEndType = method.getOwner().getBackEndType();
        boolean isEIS = false;
        boolean isStatic = (method.getOwnerScope() == ICcmFeature.SCOPE_CLASS);
        // For the EIS back end type the parameters are always written
        if (TYPE_EIS.equals(backEndType)) {
            isEIS = true;
        }

        // handle static
        if (!isEIS) {
            // Outside the EIS back end, static signature-only methods in the base class get "()"
            // whatever parameters the model defines.
            if (isStatic && isBaseClass) {
                // static signature-only methods get no parameters in the base class.
                if (method.getJavaImplementation() == ICcmOperation.IMPLEMENTATION_SIGNATURE) {
                    return "()";
                }
            }
        }

        // Insert the parameters.
        StringBuffer sb = new StringBuffer(256);
        sb.append('(');

        ICcmParameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            ICcmParameter parameter = parameters[i];
            sb.append(makeJavaType(parameter));

            if (makeJavaType(parameter).equals(STR_BUS_OBJECT_ITERATOR)) {
                addImportStatement(IMPORT_COM_MELVIREL_CPC_BSF_BUSOBJECT_BUS_OBJECT_ITERATOR,
                                   isBaseClass);
            }
            sb.append(' ');
            sb.append(parameter.getName());

            if (i < parameters.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(')');

        return sb.toString();
    }

    /**
     * Writes the update methods
     * 
     * @param ccmClass The class
     * @param isBaseClass True if writing base class
     * @param indent The indent level
     */
    protected abstract void writeUpdateMethods(ICcmClass ccmClass, boolean isBaseClass, int indent)
        throws IOException;

    /**
     * Returns a string corresponding to the JAVA datatype of a parameter.
     * 
     * @param parameter The parameter.
     * @return The java name.
     */
    public String makeJavaType(ICcmParameter parameter) {
        if (parameter == null)
            return "void";

        ICcmClassifier type = parameter.getType();

        if (type == null)
            return "void";
        else if (type instanceof ICcmClass) {
            ICcmMultiplicityRange multiplicity = parameter.getMultiplicity();

            // Only a class-typed parameter with an unlimited upper bound becomes
            // BusObjectIterator. A primitive keeps its own Java name.
            if (multiplicity != null && multiplicity.isUnlimitedUpperBound()) {
                // the multiplicity is based on the parameter definition and not the class
                // multiplicity
                return STR_BUS_OBJECT_ITERATOR;
            }
        }
        return type.getJavaName(true);
    }

    /**
     * Write an attribute constraint.
     * 
     * @param attribute The attribute that is being written.
     * @param indent The indent level.
     */
    protected void writeAttributeConstraints(ICcmAttribute attribute, int indent)
        throws IOException {
    }

    /**
     * Write nested classes defined for the parent class.
     * 
     * @param parentClass The parent class in which the nested classes are defined.
     * @param isBaseClass True if writing a base class.
     * @param indent The indent level.
     */
    protected void writeNestedClasses(ICcmClass parentClass, boolean isBaseClass, int indent)
        throws IOException {
        // only view classes may have nested classes
        if (parentClass instanceof ICcmViewClass == false)
            return;

        ICcmViewClass viewClass = (ICcmViewClass) parentClass;

        // a nested class corresponds to a composition in the view class towards a view class
        // of the same view.

        ICcmAssociationEnd[] associations = parentClass.getAssociations();

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd associationEnd = associations[i];

            // only compositions
            if (associationEnd.getAggregation() != ICcmAssociationEnd.AGGREGATION_COMPOSITE)
                continue;

            ICcmClassifier otherClass = associationEnd.getOtherAssociationEnd().getParticipant();

            // nested class need to be viewClass.
            if (otherClass instanceof ICcmViewClass == false)
                continue;

            // The views are compared by reference.
            ICcmViewClass innerClass = (ICcmViewClass) otherClass;

            // make sure the inner class is based on the same view and not something else
            if (innerClass.getView() != viewClass.getView())
                continue;

            // Nested classes are written inline, in the same file and through the same writer.
            // Through writeBaseClassContent this repeats for compositions at any depth.
            writeClassDefinition(innerClass, parentClass, isBaseClass, indent);

            if (isBaseClass) {
                writeBaseClassContent(innerClass, indent + 1);
            } else {
                writeCustomClassContent(innerClass, indent + 1);
            }
            writeClassFooter(indent);
        }
    }

    /**
     * Write the final part for the class definition, e.g. the closing bracket.
     * 
     * @param indent The indent level.
     */
    protected void writeClassFooter(int indent) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        myWriter.writeln(indent, "}");
    }

    /**
     * Returns the default name used to contain a constant value that maps to a class attribute.
     * 
     * @param attribute The attribute for which the name must be created.
     * 
     * @return The generated name for the attribute.
     */
    protected String makeElementName(ICcmAttribute attribute) {
        // user constant
        return "ATTR_" + attribute.getName();
    }

    /**
     * Generates a relation name for the specified association end.
     * 
     * @param associationEnd The association end.
     * 
     * @return The generated relation name.
     */
    protected String makeRelationName(ICcmAssociationEnd associationEnd) {
        // user constant
        return "REL_" + associationEnd.getOtherAssociationEnd().getName();
    }

    /**
     * Returns the output directory of the root class, built from the source root and the package
     * name.
     */
    private String getFilePath() {
        String path = "";

        if (m_details.sourceRootDir != null) {
            path = m_details.sourceRootDir;

            // Example: root "/src" and package com.x.bo give "/src/com/x/bo/" with the platform
            // separator. A null root gives "", so the file name is relative to the working
            // directory.
            String javaPackageName = getRootClass().getPackage().getJavaName(true);

            if (javaPackageName != null && javaPackageName.length() > 0) {
                StringTokenizer st = new StringTokenizer(javaPackageName, ".");

                // and now create the subdirs
                int nrDirs = st.countTokens();

                for (int i = 0; i < nrDirs; i++) {
                    String dirName = st.nextToken();
                    path = path + File.separatorChar + dirName;
                }
            }
            // ok, now we have finished the path -> add a separator at the end
            path += File.separatorChar;
        }
        return path;
    }

    /**
     * Returns a string with the first character of the passed string capitalized.
     * 
     * @param name The attribute name.
     * 
     * @return The string with the first character capitalized.
     */
    protected String firstToUpper(String name) {
        // if uppercase -> return
        int len;
        char c;
        // null, "" and names starting with an upper-case letter are returned unchanged. Example:
        // "name" gives "Name".
        if (name == null || (len = name.length()) == 0 || Character.isUpperCase((c = name.charAt(0)))) {
            return name;
        }
        return (len == 1) ? name.toUpperCase()
        // 1-character
                        : Character.toUpperCase(c) + name.substring(1);
    }

    /**
     * Returns the name of an access function that corresponds to a cdm element type.
     * 
     * @param javaType A cdm element.
     * 
     * @return The type of the access function.
     */
    protected String getElement2TypeName(String javaType) {
        String typeName = (String) s_elementTypes.get(javaType);

        // if not found: assume it's an object
        if (typeName == null) {
            typeName = javaType;
        }
        return typeName;
    }

    /**
     * Maps WSAppServer types to query types.
     * 
     * @param type Type to be converted.
     * 
     * @return The corresponding query type.
     */
    protected String type2queryType(String type) {
        String queryType = (String) s_type2queryType.get(type);

        if (queryType == null) {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException(
                                                                                    "No mapping found for bsfType "
                                                                                                + type +
                                                                                                " to queryType");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NO_MAPPING_FOUND_FOR_WSAPPSERVER_TYPE_TO_QUERY_TYPE,
                                            type);
            throw exception;
        }

        return queryType;
    }

    /**
     * Maps WSAppServer types to constructors.
     * 
     * @param type Type to be converted.
     * 
     * @return The corresponding java constructor.
     */
    protected String type2constructor(String type) {
        return (String) s_type2constructor.get(type);
    }

    /**
     * Returns the java default value for a type.
     * 
     * @param type The type.
     * 
     * @return The default value, or "null" if there is none for the type.
     */
    protected String getDefaultJavaValue(ICcmClassifier type) {
        String defaultValue = (String) s_type2defaultValue.get(type.getName());

        // there was no definition for it
        if (defaultValue == null) {
            defaultValue = "null";
        }

        return defaultValue;
    }

    /**
     * Returns the name of the method that loads the related objects.
     * 
     * @param associatonEnd An association end, representing the related end.
     * 
     * @return The name of the load method.
     */
    private String makeLoadMethodName(ICcmAssociationEnd associatonEnd) {
        // the method names are prefixed to prevent name conflicts with viewclass attributes
        // (in nested classes)
        return "load" + associatonEnd.getOtherAssociationEnd().getName();
    }

    /**
     * Looks up a class with the given name in the package of the given class.
     * 
     * @param ccmClass The class whose package is searched.
     * @param className The name of the class to find.
     * 
     * @return The related class.
     */
    protected ICcmClassifier findRelatedClass(ICcmClass ccmClass, String className) {
        return ccmClass.getPackage().getClass(className);
    }

    /**
     * Encodes the attributes in the relation.
     * 
     * @param associationEnd The relation.
     */
    private void writeRelatedAttributes(ICcmAssociationEnd associationEnd) throws IOException {
        BsfFileWriter myWriter = getFileWriter();

        myWriter.write(0, "new String[]{");

        ICcmAttribute[] columns = associationEnd.getAttributes();

        for (int i = 0; i < columns.length; i++) {
            myWriter.write(0, '\"' + columns[i].getName() + '\"');

            if (i < columns.length - 1) {
                myWriter.write(0, ", ");
            }
        }

        myWriter.write(0, "}");
    }

    /**
     * Helper method writes java classes for all classes within a package.
     */
    public static void writeJavaClasses(ICcmPackage ccmPackage, CodeGenDetails d,
                                        ArrayList generatedClasses) {
        ICcmModelElement[] classes = ccmPackage.getOwnedElements(null);

        for (int i = 0; i < classes.length; i++) {
            ICcmModelElement element = classes[i];

            if (element instanceof ICcmClass) {
                writeJavaClass((ICcmClass) element, d, generatedClasses);
            } else if (element instanceof ICcmView) {
                // For a view only its root view class is passed on. Its nested classes are written
                // inside it by writeNestedClasses.
                writeJavaClass(((ICcmView) element).getRootViewClass(), d, generatedClasses);
            }
        }
    }

    /**
     * Entry point to write business objects based on the views defined in the repository.
     * 
     * @param ccmClass
     * @param d
     * @param generatedClasses The ArrayList to which the file names of the generated classes to be
     *            added. If no new files are generated, then this will not be populated.
     */
    public static void writeJavaClass(ICcmClass ccmClass, CodeGenDetails d, ArrayList generatedClasses) {
        // A new writer per class means import sets never carry over between classes. EIS view
        // classes, other view classes and plain classes each get their own writer type.
        BusObjectClassWriter writer = null;

        if (ccmClass instanceof ICcmViewClass) {
            ICcmViewClass viewClass = (ICcmViewClass) ccmClass;
            String backEndType = viewClass.getBackEndType();

            if (TYPE_EIS.equals(backEndType)) {
                writer = new EISCustomBusObjectClassWriter(ccmClass, d);
            } else {
                writer = new CustomBusObjectClassWriter(ccmClass, d);
            }
        } else {
            writer = new StateBusObjectClassWriter(ccmClass, d);
        }

        // generateBaseClass and generateExtensionClass decide independently which of the two files
        // are produced.
        if (d.generateBaseClass) {
            writer.writeBaseClass(ccmClass, generatedClasses);
        }

        if (d.generateExtensionClass) {
            writer.writeCustomClass(ccmClass, generatedClasses);
        }
    }

    /**
     * Helper method writes java classes for all classes within a package.
     */
    public static void writeJavaClasses(ICcmPackage ccmPackage, String path) throws IOException {

        CodeGenDetails d = new CodeGenDetails();
        d.outputRootDir = path;
        d.sourceRootDir = path;

        // With a null list, the generated file names are not collected.
        writeJavaClasses(ccmPackage, d, null);
    }

    /**
     * Helper writes a java classes for a specified class.
     */
    public static void writeJavaClass(ICcmClass ccmClass, boolean baseClass, boolean customizeClass, String path)
        throws IOException {

        CodeGenDetails d = new CodeGenDetails();
        d.outputRootDir = path;
        d.sourceRootDir = path;
        d.generateBaseClass = baseClass;
        d.generateExtensionClass = customizeClass;

        writeJavaClass(ccmClass, d, null);
    }

    /**
     * This method returns the class currently being processed.
     * 
     * @return The root class that is being processed.
     */
    protected ICcmClass getRootClass() {
        return m_rootClass;
    }

    /*
     * Return the BsfFileWriter to be used.
     */
    public BsfFileWriter getFileWriter() {
        return m_fileWriter;
    }

    public void setFileWriter(BsfFileWriter fileWriter) {
        this.m_fileWriter = fileWriter;
    }

    /**
     * Returns all class attributes in the class.
     * 
     * @param ccmClass The class to process.
     * 
     * @return The returned attributes.
     */
    private ICcmAttribute[] getAttributes(ICcmClass ccmClass) {
        // for a view class the attributes of flattened aggregations are included,
        // otherwise just the attributes defined for that level.
        ICcmAttribute[] attributes;

        // Only view classes include flattened levels. Other classes return just their own
        // attributes.
        if (ccmClass instanceof ICcmViewClass) {
            Vector allAttributes = new Vector();

            collectElements((ICcmViewClass) ccmClass, true, allAttributes);

            attributes = new ICcmAttribute[allAttributes.size()];
            allAttributes.copyInto(attributes);
        } else {
            attributes = ccmClass.getAttributes();
        }

        return attributes;
    }

    /**
     * Returns all class associations in the class.
     * 
     * @param ccmClass The class to process.
     * 
     * @return The returned associations.
     */
    private ICcmAssociationEnd[] getAssociations(ICcmClass ccmClass) {
        // for a view class the associations of flattened aggregations are included,
        // otherwise just the associations defined for that level.
        ICcmAssociationEnd[] associatons;

        if (ccmClass instanceof ICcmViewClass) {
            Vector allAssociations = new Vector();

            collectElements((ICcmViewClass) ccmClass, false, allAssociations);

            associatons = new ICcmAssociationEnd[allAssociations.size()];
            allAssociations.copyInto(associatons);
        } else {
            associatons = ccmClass.getAssociations();
        }

        return associatons;
    }

    /**
     * This method returns the attribute in the viewClass that corresponds to the attribute in the
     * base class.
     * 
     * @param ccmClass The view class to process.
     * @param derivedFromAttribute The attribute that we're looking for.
     * 
     * @return The corresponding attribute, or null if none is found.
     */
    protected ICcmAttribute getAttributeDerivedFrom(ICcmClassifier ccmClass,
                                                    ICcmAttribute derivedFromAttribute) {
        // For inheriting view classes all base class attributes are model attributes of the
        // view.
        if (ccmClass instanceof ICcmViewClass &&
            ((ICcmViewClass) ccmClass).getClassType() == ICcmViewClass.TYPE_INHERITS) {
            // Inheriting view classes expose the base attributes themselves, so the input is
            // returned unchanged.
            return derivedFromAttribute;
        }

        ICcmViewClassAttribute viewClassAttribute = null;
        ICcmAttribute[] attributes = ccmClass.getAttributes();

        for (int i = 0; i < attributes.length; i++) {
            // Matching is by identity, and the first match wins. null means no view attribute
            // derives from it.
            if (derivedFromAttribute == getDerivedFromAttribute(attributes[i])) {
                viewClassAttribute = (ICcmViewClassAttribute) attributes[i];
                break;
            }
        }

        return viewClassAttribute;
    }

    /**
     * Checks to see if the input attribute has a corresponding base class attribute. If updatable
     * is set, both attributes must have access mode 1.
     */
    protected ICcmAttribute getDerivedFromAttribute(ICcmAttribute attribute, boolean updatable) {
        // non-updatable
        if (updatable && attribute.getAccess() != ICcmAttribute.ACCESS_READWRITE)
            return null;

        // When updatable is set, both the view attribute and its source must be ACCESS_READWRITE.
        ICcmAttribute derivedFromAttribute = getDerivedFromAttribute(attribute);

        if (derivedFromAttribute == null)
            return null;

        if (updatable && derivedFromAttribute.getAccess() != ICcmAttribute.ACCESS_READWRITE)
            return null;

        return derivedFromAttribute;
    }

    /**
     * This method returns the derived from attribute. The returned attribute will have null if the
     * attribute is a model attribute.
     * 
     * @param attribute An attribute belonging to the viewClass.
     * 
     * @return The corresponding derived attribute.
     */
    protected ICcmAttribute getDerivedFromAttribute(ICcmAttribute attribute) {
        ICcmAttribute derivedFromAttribute = null;

        if (attribute instanceof ICcmViewClassAttribute) {
            derivedFromAttribute = ((ICcmViewClassAttribute) attribute)
                                                                        .getDerivedFromAttribute();
        }

        return derivedFromAttribute;
    }

    /**
     * Collects all elements in the class.
     * 
     * @param viewClass The view class to process.
     * @param collectAttributes True if the method collects attributes.
     * @param allElements The vector containing all attributes.
     */
    private void collectElements(ICcmViewClass viewClass, boolean collectAttributes,
                                 Vector allElements) {
        // get all elements of this level first
        Object[] elements = collectAttributes ? viewClass.getAttributes() : viewClass.getAssociations();

        // Order: this level first, then each flattened aggregation or composition depth-first in
        // association order. The array order is the order in which constants, ClassInfo entries
        // and accessors are written.
        for (int i = 0; i < elements.length; i++) {
            allElements.addElement(elements[i]);
        }

        // then collect the elements of flattened aggregations
        ICcmAssociationEnd[] associations = viewClass.getAssociations();

        for (int i = 0; i < associations.length; i++) {
            ICcmAssociationEnd associationEnd = associations[i];

            // flattened aggregations or compositions
            if ((associationEnd.getAggregation() == ICcmAssociationEnd.AGGREGATION_AGGREGATE || associationEnd
                                                                                                 .getAggregation() ==
                                                                                         ICcmAssociationEnd.AGGREGATION_COMPOSITE) &&
                        isFlattened(associationEnd)) {

                ICcmClassifier innerClass = associationEnd.getOtherAssociationEnd()
                                                               .getParticipant();

                if (innerClass instanceof ICcmViewClass) {
                    collectElements((ICcmViewClass) innerClass, collectAttributes, allElements);
                }
            }
        }
    }

    /**
     * This method is dedicated to return a re-derivable ID for a relation.
     * 
     * @param thisEnd An association end for which the ID must be returned.
     * @param reverse True if the ID must support reverse relations.
     * 
     * @return The relation identifier.
     */
    private String getRelationIdentifier(ICcmAssociationEnd thisEnd, boolean reverse) {
        // Examples: a link from Order[custId] to Customer[id] gives
        // "FK:Order[custId]:Customer[id]", and with reverse "FK:Customer[id]:Order[custId]". An
        // aggregate with other end lines gives "AGGR:lines", a composite "COMP:lines". Any other
        // kind throws.
        int aggregationKind = thisEnd.getAggregation();
        // composite and aggregations are not tied to a column, only for a link we
        // analyze attributes

        if (aggregationKind == ICcmAssociationEnd.AGGREGATION_NONE) {
            String localClassName = thisEnd.getParticipant().getName();
            ICcmAttribute[] localAttributes = thisEnd.getAttributes();

            ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();

            String remoteClassName = otherEnd.getParticipant().getName();
            ICcmAttribute[] remoteAttributes = otherEnd.getAttributes();

            // if it's reversed -> swap
            if (reverse) {
                return getFKRelationIdentifier(remoteClassName, remoteAttributes, localClassName, localAttributes);
            } else {
                return getFKRelationIdentifier(localClassName, localAttributes, remoteClassName, remoteAttributes);
            }
        } else if ((aggregationKind == ICcmAssociationEnd.AGGREGATION_AGGREGATE ||
                    aggregationKind == ICcmAssociationEnd.AGGREGATION_COMPOSITE)) {
            /*
             * Aggregation / composition: identified by the name of the other end.
             */
            return ((aggregationKind == ICcmAssociationEnd.AGGREGATION_AGGREGATE) ? "AGGR:" : "COMP:") +
                   thisEnd.getOtherAssociationEnd()
                           .getName();
        }

        // any other kind is invalid
        WSAppServerRunTimeException exception = new WSAppServerRunTimeException(
                                                                                "Invalid aggregation kind used:" +
                                                                                            aggregationKind);
        exception
                .setLocalizableMessage(WsAppServerAlertMessages.INVALID_AGGREGATION_KIND_USED,
                                       aggregationKind);
        throw exception;

    }

    /**
     * Returns an unique identifier for a foreign key relation between the local and remote
     * attributes.
     * 
     * @param localClassName The name of the local class.
     * @param localAttributes The local attributes.
     * @param remoteClassName The name of the remote class.
     * @param remoteAttributes The remote attributes.
     * 
     * @return An unique identifier indicating the relationship.
     */
    private String getFKRelationIdentifier(String localClassName, ICcmAttribute[] localAttributes,
                                           String remoteClassName, ICcmAttribute[] remoteAttributes) {
        StringBuffer sb = new StringBuffer("FK:");
        sb.append(localClassName);
        addAttributeList(sb, localAttributes);
        sb.append(':'); // separate both
        sb.append(remoteClassName);
        addAttributeList(sb, remoteAttributes);

        return sb.toString();
    }

    /**
     * Adds a list of association attributes to the buffer. The list contains a matching set of
     * attributes that is used to identify an association.
     * 
     * @param attributes An array of attributes.
     */
    private void addAttributeList(StringBuffer sb, ICcmAttribute[] attributes) {
        sb.append('[');

        for (int i = 0; i < attributes.length; i++) {
            sb.append(attributes[i].getName());

            if (i < attributes.length - 1) {
                sb.append(',');
            }
        }

        sb.append(']');
    }

    /**
     * Returns true if the association is flattened.
     */
    private boolean isFlattened(ICcmAssociationEnd associationEnd) {
        return Helper.isFlattened(associationEnd);
    }

    /**
     * Returns the smallest class name of the class, without any packages.
     * 
     * @param javaName The java name of the class, potentially with package names.
     * 
     * @return The smallest class name.
     */
    private String getSmallestClassName(String javaName) {
        int pos = javaName.lastIndexOf('.');

        // Example: "a.b.C" gives "C". A name whose only dot is at position 0 is kept whole.
        if (pos > 0) {
            javaName = javaName.substring(pos + 1);
        }

        return javaName;
    }

    /**
     * Makes a value into a java string constant.
     * 
     * @param value The value to use.
     * 
     * @return The string with quoted characters.
     */
    private String asJavaStringConstant(String value) {
        // escape \ -> to \\
        if (value.indexOf('\\') >= 0) {
            // Backslashes must be doubled before quotes are escaped; otherwise the backslash added
            // in front of each quote would be doubled too. Example: a\b becomes "a\\b", and a"b
            // becomes "a\"b".
            value = value.replaceAll("\\\\", "\\\\\\\\");
            if (Logger.isEnabled(Severity.INFO)) {
                Logger.log(Severity.INFO, value);
            }
        }

        // escape the "
        if (value.indexOf('\"') >= 0) {
            value = value.replaceAll("\\\"", "\\\\\"");
            if (Logger.isEnabled(Severity.INFO)) {
                Logger.log(Severity.INFO, value);
            }
        }

        // The value is always wrapped in quotes, so numbers come out as string constants too, e.g.
        // 5 gives "5". A null value would fail at indexOf, which is why callers check for null
        // first.
        return '\"' + value + '\"';
    }

    /**
     * Removes the trailing 's' of a relation name ending with "Objects".
     * 
     * @param relationName The relation name.
     * 
     * @return The relation name ending with "Object" instead of "Objects".
     */
    private String getRelMethodName(String relationName) {
        String relMethodName = relationName;

        // Example: "LineObjects" gives "LineObject". Other names are returned as is.
        if (relMethodName.endsWith("Objects")) {
            relMethodName = relationName.substring(0, relationName.length() - 1);
        }

        return relMethodName;
    }

    private String getFileNameToWrite(ICcmClass ccmClass, String suffix, boolean overwrite, ArrayList generatedClasses) {
        // make the package name and the directory
        String path = getFilePath();

        File directory = new File(path);
        if (!directory.exists()) {
            // Creates the package directories on first use.
            directory.mkdirs();
        }
        String fileName = path + ccmClass.getJavaName(false) + suffix + ".java";

        // An existing file is left untouched unless overwrite is set. It is still listed in
        // generatedClasses, at most once.
        if (!overwrite && (new File(fileName)).exists()) {
            if (generatedClasses != null && !generatedClasses.contains(fileName)) {
                generatedClasses.add(fileName);
            }
            return null;
        }

        return fileName;
    }

    /**
     * Imports are only known once the whole class body has been written, so they are added
     * afterwards. The closed file is read back, the sorted import set for this file is inserted
     * right after the package statement, and the file is rewritten. This must run after the writer
     * is closed and before setFileWriter(null), because it takes the File from the current writer.
     */
    private void organizeClassImports(boolean isBaseClass) {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\n");

        synchronized (sb) {
            Iterator iter = (isBaseClass) ? importDeclarationsForBase != null
                            ? importDeclarationsForBase.iterator() : null
                            : importDeclarationsForExtn != null ? importDeclarationsForExtn
                                            .iterator() : null;

            if (iter == null) {
                return;
            }

            while (iter.hasNext()) {
                String importStatement = (String) iter.next();
                sb.append(importStatement);
                sb.append("\n");
            }
        }

        BsfFileWriter myWriter = getFileWriter();
        File file = myWriter.getFile();

        StringBuffer fileContent = getClassContent();
        int posForImportDeclaration = grabPositionForImportDeclaration(fileContent);

        // A missing, unreadable or blank file leaves the file untouched. An exception while
        // rewriting is only logged at DEBUG, so the caller still records the file as written.
        if (fileContent != null && fileContent.toString().trim().length() > 0) {
            fileContent.insert(posForImportDeclaration, sb);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // getBytes() uses the platform default charset, the same one getClassContent uses
                // to decode, so the bytes read back are written back unchanged.
                fos.write(fileContent.toString().getBytes());
                fos.flush();
            } catch (Exception e) {
                if (Logger.isEnabled(Severity.DEBUG))
                    Logger.log(Severity.DEBUG, e);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    if (Logger.isEnabled(Severity.DEBUG))
                        Logger.log(Severity.DEBUG, e);
                }
                fos = null;
                fileContent = null;
                sb = null;
            }
        }
    }

    private int grabPositionForImportDeclaration(StringBuffer fileContent) {
        int position = -1;

        if (fileContent != null) {
            int packageDeclartionStartPos = fileContent.indexOf("\npackage ");
            if (packageDeclartionStartPos == -1) {
                return 0;
            }
            position = fileContent.indexOf(";", packageDeclartionStartPos);
            if (position != -1) {
                position++;
            }
        }

        return position;
    }

    private StringBuffer getClassContent() {
        BsfFileWriter myWriter = getFileWriter();
        File file = myWriter.getFile();

        StringBuffer sb = new StringBuffer();
        BufferedInputStream bis = null;
        // A missing or unreadable file yields an empty buffer, and organizeClassImports then skips
        // the rewrite.
        if (file.exists() && file.canRead()) {
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                int bufferLength = 100;
                byte[] byteArray = new byte[bufferLength];

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads 100-byte chunks until read returns -1, and writes only the bytes actually
                // read.
                for (int i = bis.read(byteArray), bytesRead = i; i != -1;) {
                    baos.write(byteArray, 0, bytesRead);
                    i = bis.read(byteArray);
                    bytesRead = i;
                }
                // Decoded with the platform default charset, the same one used when the content is
                // written back.
                sb.append(new String(baos.toByteArray()));
                baos.close();
            } catch (FileNotFoundException e) {
                if (Logger.isEnabled(Severity.DEBUG)) {
                    Logger.log(Severity.DEBUG, e);
                }
            } catch (IOException e) {
                if (Logger.isEnabled(Severity.DEBUG)) {
                    Logger.log(Severity.DEBUG, e);
                }
            } finally {
                try {
                    bis.close();
                } catch (IOException e) {
                    if (Logger.isEnabled(Severity.DEBUG))
                        Logger.log(Severity.DEBUG, e);
                }
                bis = null;
                file = null;
            }
        }

        return sb;
    }

    protected void addImportStatement(String importLine, boolean isBaseClass) {
        // Null or blank lines are ignored. The TreeSet keeps one copy of each line, sorted
        // alphabetically by the full statement.
        if (importLine == null || importLine.trim().length() == 0) {
            return;
        }

        if (isBaseClass) {
            if (!importDeclarationsForBase.contains(importLine))
                importDeclarationsForBase.add(importLine);
        } else {
            if (!importDeclarationsForExtn.contains(importLine))
                importDeclarationsForExtn.add(importLine);
        }
    }

    protected void clearImports() {
        clearImportsOfBaseClass();
        clearImportsOfExtnClass();
    }

    protected void clearImportsOfBaseClass() {
        importDeclarationsForBase.clear();
    }

    protected void clearImportsOfExtnClass() {
        importDeclarationsForExtn.clear();
    }

    /*
     * Adds a cursor parameter to the method if it has none, otherwise removes it.
     */
    private void resetCursor(ICcmOperation method, int implementationType) {
        // The cast requires the operation to be a CcmBehavioralFeature, because only it exposes
        // add and remove of parameters. The cursor is found by the parameter name "cursor".
        CcmBehavioralFeature behavior = (CcmBehavioralFeature) method;
        ICcmParameter cursor = behavior.getParameter("cursor");
        if (cursor == null) {
            // No cursor defined.
            cursor = RepositoryParameter.createCursorParameter(new RepositoryReader());
            behavior.addParameter(cursor);
        } else {
            behavior.removeParameter(cursor);
        }
    }
}
