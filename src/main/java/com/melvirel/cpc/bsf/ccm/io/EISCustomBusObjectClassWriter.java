/*
 * Generates Java source for EIS custom business-object methods whose bodies run a query built from
 * the method's own parameters. writeMethodSignature writes the signature and a body that creates a
 * QueryObject and adds one addParameter line per ordinary parameter through
 * addQueryParameterForGetObject. It sets the cursor for cursor parameters, fixes the result class
 * and transient flag, and returns a single object or a list for view-class return types. Output
 * goes through the inherited file writer, and the needed imports are registered as the body is
 * written.
 */
package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;

import java.io.IOException;

public class EISCustomBusObjectClassWriter extends CustomBusObjectClassWriter
{

    public EISCustomBusObjectClassWriter(ICcmClass ic, CodeGenDetails details)
    {
        super(ic, details);
    }

    /**
     * Writes the method, whose body runs a QueryObject on the method parameters.
     * Only written when implemented in the parent class.
     */
    @Override
    public void writeMethodSignature(ICcmClass cc, ICcmOperation op,
                                     boolean implementInParent, int indentLevel)
            throws IOException
    {
        // The return type is resolved up front; a method without a return parameter leaves
        // returnType null, so no return statement is generated below.
        BsfFileWriter myWriter = getFileWriter();
        ICcmParameter returnParameter = op.getReturnParameter();
        String javaReturnType = makeJavaType(returnParameter);
        ICcmClassifier returnType = (returnParameter == null)
                ? null : returnParameter.getType();
        boolean staticMethod = (op.getOwnerScope() == ICcmFeature.SCOPE_CLASS);

        // Signature
        if (implementInParent)
        {
            myWriter.writeln(indentLevel,
                "public " + (staticMethod ? "static " : "") + javaReturnType + " " + op.getName() +
                composeMethodParameters(op, implementInParent));

            // Body
            myWriter.writeln(indentLevel, "{");

            String sQueryVar = "query";
            myWriter.writeln(indentLevel + 1, "QueryObject " + sQueryVar + " = new QueryObject(\"\");");
            addImportStatement("import com.melvirel.cpc.bsf.busobject.QueryObject;", implementInParent);

            ICcmParameter[] params = op.getParameters();
            String javaClassName = cc.getJavaName(false);
            // multiple selects a list request; it stays false without a return parameter and
            // becomes true only for an unbounded upper multiplicity such as 0..*.
            boolean multiple = false;
            if (returnParameter != null)
            {
                multiple = returnParameter.getMultiplicity().isUnlimitedUpperBound();
            }

            for (int p = 0; p < params.length; p++)
            {
                // Cursor parameters are not query parameters: they emit setCursor(cursor), so the
                // generated body refers to a variable named cursor.
                if (!Helper.isCursorParameter(params[p]))
                {
                    addQueryParameterForGetObject(2, params[p]);
                }
                else
                {
                    myWriter.writeln(indentLevel + 1, sQueryVar + ".setCursor(cursor);");
                }
            }
            // The result class is the owning class's Java name, and the single-object branch below
            // casts to that same name.
            myWriter.writeln(indentLevel + 1, sQueryVar + ".setResultClass(" + javaClassName + ".class);");
            myWriter.writeln(indentLevel + 1, sQueryVar + ".setTransientResult(true);");
            addImportStatement("import com.melvirel.cpc.bsf.busobject.QueryObject;", implementInParent);
            if (returnType != null)
            {
                if (returnType instanceof ICcmViewClass)
                {
                    if (multiple)
                    {
                        addImportStatement("import com.melvirel.cpc.bsf.busobject.BusObjectIterator;",
                            implementInParent);
                        // An unbounded return issues a GETLIST request and returns getObjects(),
                        // which is why BusObjectIterator is imported.
                        myWriter.writeln(indentLevel + 1, sQueryVar + "._setRequestType(QueryObject.GETLIST);");
                        myWriter.writeln(indentLevel + 1, "return " + sQueryVar + ".getObjects();");
                    }
                    else
                    {
                        myWriter.writeln(indentLevel + 1, sQueryVar + "._setRequestType(QueryObject.GET);");
                        myWriter.writeln(indentLevel + 1, "return (" + javaClassName + ")" + sQueryVar +
                            ".getObject();");
                    }
                }
                else
                {
                    myWriter.writeln(indentLevel + 1, "// TODO implement return logic;");
                    myWriter.writeln(indentLevel + 1, "return " + getDefaultJavaValue(returnType) + ";");
                }
            }
            myWriter.writeln(indentLevel, "}");
            myWriter.writeln();
        }
    }

    /**
     * Writes the query.addParameter(...) line for the given parameter.
     */
    @Override
    public void addQueryParameterForGetObject(int indentLevel, ICcmParameter parameter)
            throws IOException
    {
        // Builds one line of the form query.addParameter(name, column, type, value); a parameter
        // without a linked attribute gets an empty column string.
        String paramName = parameter.getName();
        String paramColumn = "";
        String paramType = "";
        if (parameter.getLinkedAttribute() != null)
        {
            paramColumn = QueryDef.getColumnName(parameter.getLinkedAttribute(), true, false);
        }
        // type2queryType throws for types it cannot map; class types then fall back to BusObject
        // and every other type to the literal 0.
        try
        {
            paramType = type2queryType(parameter.getType().getName());
        }
        catch (RuntimeException e)
        {
            if (parameter.getType() instanceof ICcmClass)
            {
                paramType = "BusObject";
            }
            else
            {
                paramType = "0";
            }
        }
        String paramValue = paramName;
        // When type2constructor yields a name, the value is wrapped: if it returned Integer for
        // parameter id, the value would read new Integer(id); otherwise the bare parameter name is
        // passed.
        String constructor = type2constructor(parameter.getType().getName());
        if (constructor != null)
        {
            paramValue = "new " + constructor + "(" + paramValue + ")";
        }

        BsfFileWriter myWriter = getFileWriter();
        myWriter.writeln(indentLevel,
            "query.addParameter(\"" + paramName + "\", \"" + paramColumn + "\", " + paramType + ", " +
            paramValue + ");");
    }
}
