/*
 * Compiles generated Java source files in-process by calling javac's Main class through
 * reflection, returning null on success and an error text otherwise. compile looks up the compiler
 * class, prefers the compile(String[], PrintWriter) overload so diagnostics can be captured, and
 * falls back to compile(String[]). It hands the chosen method to compileJavaClasses, which
 * prepares the output directory, builds the javac arguments and reads the return code. Throwables
 * are turned into a message containing their stack trace instead of being propagated.
 */
package com.melvirel.cpc.bsf.ccm.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;

public class JavaCompiler
{

    /**
     * The class is loaded by name at runtime, so its absence becomes an error message rather than
     * a link failure.
     */
    private static final String COMPILER_CLASS_NAME = "com.sun.tools.javac.Main";

    private static final String COMPILE_METHOD = "compile";

    /**
     * These are the parameter type lists of the two compile overloads that are tried: the
     * single-array form, and the form that also takes a PrintWriter for messages.
     */
    private static final Class[] METHOD_ARGS_1 = { String[].class };

    private static final Class[] METHOD_ARGS_2 = {
        String[].class, PrintWriter.class
    };

    /**
     * This is a convenience entry point that uses a fresh instance per call and follows compile's
     * contract.
     */
    public static String  compileJava(String[] classes, CodeGenDetails details)
    {
        return new JavaCompiler().compile(classes, details);
    }

    /**
     * Compiles the given classes.
     *
     * @return null on success, otherwise an error message.
     */
    public String  compile(String[] classes, CodeGenDetails details)
    {
        try
        {
            Class compilerClass = findCompilerClass();

            if (compilerClass == null)
            {
                return ("Cannot find compiler class (class=" + COMPILER_CLASS_NAME + ")");
            }
            else
            {
                Method compileMethod = null;
                // The PrintWriter overload is tried first because only it lets compiler output
                // appear in the message for a failed compilation.
                compileMethod = findCompileMethod(compilerClass, METHOD_ARGS_2);

                if (compileMethod != null)
                {
                    return compileJavaClasses(compileMethod, classes, details, true);
                }
                else
                {
                    compileMethod = findCompileMethod(compilerClass, METHOD_ARGS_1);

                    if (compileMethod != null)
                    {
                        return compileJavaClasses(compileMethod, classes, details, false);
                    }
                    else
                    {
                        return ("Cannot find method " + COMPILE_METHOD + "() in class " +
                            COMPILER_CLASS_NAME);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // This catches everything, including a SecurityException rethrown by
            // findCompileMethod, and reports the full stack trace.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);

            return ("Exception during compilation.\n" + sw.toString());
        }
    }

    public Class findCompilerClass()
    {
        try
        {
            return Class.forName(COMPILER_CLASS_NAME);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
    }

    private Method findCompileMethod(Class compilerClass, Class[] methodArgs)
    {
        try
        {
            // Only a missing method maps to null; a SecurityException is rethrown and ends up in
            // compile's catch-all.
            return compilerClass.getMethod(COMPILE_METHOD, methodArgs);
        }
        catch (SecurityException e)
        {
            throw e;
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    private String  compileJavaClasses(Method compileMethod, String[] classNames,
                                       CodeGenDetails details, 
                                       boolean        printWriterArg)
    {
        String  compileResults = null;

        try
        {
            // make some output stream to catch the messages from javac
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // This auto-flushing writer over an in-memory buffer is passed to javac only for the
            // two-argument overload, so failures under the one-argument form carry no compiler
            // text.
            PrintWriter pw = new PrintWriter(baos, true);

            // build the arguments to the compilation and invoke it
            // Options: for now, we'll hardcode them
            String[] compileParams = new String[classNames.length + 4];

            // Classes are written to outputRootDir, or to sourceRootDir when that is null; a null
            // or empty result, or a directory that mkdirs cannot create, returns a message before
            // javac runs.
            String  outputDir = (details.outputRootDir != null)
                ? details.outputRootDir : details.sourceRootDir;

            boolean outputDirOk = true;

            if ((outputDir != null) && (outputDir.length() != 0))
            {
                File f_outputDir = new File(outputDir);

                if (!f_outputDir.exists())
                {
                    outputDirOk = f_outputDir.mkdirs();
                }
            }
            else
            {
                outputDirOk = false;
            }

            if (!outputDirOk)
            {
                compileResults = "Did not compile: the specified directory (to compile Java code to) does not exist (dir='" +
                    outputDir + "')";

                return compileResults;
            }

            // Argument layout is four option slots followed by the files: with two files the array
            // has six entries, with the files at indexes 4 and 5. The output directory is appended
            // to the current classpath so that new classes can refer to classes compiled there
            // earlier.
            compileParams[0] = "-d";
            compileParams[1] = outputDir;
            compileParams[2] = "-classpath";
            compileParams[3] = System.getProperty("java.class.path") + File.pathSeparatorChar +
                outputDir;

            for (int i = 0; i < classNames.length; i++)
            {
                compileParams[i + 4] = classNames[i];
            }

            Object[] methodArgs = printWriterArg
                ? new Object[] { compileParams, pw } : new Object[] { compileParams };
            // The receiver is null because the compile methods are invoked as static methods.
            Object compileRet = compileMethod.invoke(null, methodArgs);

            // A nonzero numeric return code means failure; zero or a non-numeric return leaves the
            // result null, which signals success.
            if (compileRet instanceof Number)
            {
                if (((Number) compileRet).intValue() != 0)
                {
                    compileResults = "Compilation failed.\n" + baos.toString();
                }
            }
        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();

            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);

            compileResults = "Exception during compilation.\n" + sw.toString();
        }

        return compileResults;
    }
}
