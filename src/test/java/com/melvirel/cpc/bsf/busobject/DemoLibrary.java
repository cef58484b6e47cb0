package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.ccm.tools.BusObjectWriter;
import com.melvirel.cpc.bsf.wrac.BsfClassLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper for the Java API jobs: BSF used as a library by application code. A copy of the example install,
 * the Demo classes generated into it by the project's tool (BusObjectWriter, 8-argument form with compile) and
 * loaded by the project's class loader over the copy's deploy folder, then a standalone context
 * (BSF.initBsfContext, reading the copy's wsapps.properties and bsf/bsfconfig.xml).
 */
public final class DemoLibrary
{
    private DemoLibrary()
    {
    }

    /** Generates and compiles the Demo classes into the install copy; sources already in its src/ are kept. */
    public static void generate(Path install)
    {
        // The deploy folder comes last; open() later loads the classes from it.
        BusObjectWriter.main(new String[] { "Demo", "*", install.resolve("src").toString(), "true", "true", "false", "true",
            install.resolve("bsf/runtime/deploy").toString() });
    }

    /** Makes the deploy folder's classes loadable (as the connector does) and opens a standalone context. */
    public static BsfContext open()
    {
        // The context class loader is set before the context opens. type() also loads through it,
        // so classes come from the deploy folder.
        Thread.currentThread().setContextClassLoader(new BsfClassLoader(DemoLibrary.class.getClassLoader()));
        return BSF.initBsfContext();
    }

    /** Copies the example, generates the classes and opens the context. */
    public static Path start()
    {
        Path install = TestInstall.copyExample();
        generate(install);
        open();
        return install;
    }

    /** The same, with an extension class as the application developer edited it (the generator keeps it). */
    public static Path start(String extensionClass, String source) throws IOException
    {
        Path install = TestInstall.copyExample();
        Path file = install.resolve("src/com/demo/bo/" + extensionClass + ".java");
        Files.createDirectories(file.getParent());
        // Written before generate, so the generator finds the edited source and keeps it.
        Files.writeString(file, source);
        generate(install);
        open();
        return install;
    }

    /** A generated class of package com.demo.bo. */
    public static Class<?> type(String name) throws ClassNotFoundException
    {
        return Class.forName("com.demo.bo." + name, true, Thread.currentThread().getContextClassLoader());
    }

    /** A new object of a generated class (as application code's "new Customer()"). */
    public static BusObject create(String name) throws Exception
    {
        return (BusObject) type(name).getConstructor().newInstance();
    }

    /** Calls a public method of a generated class (static when target is null) by name. */
    public static Object call(String name, Object target, String method, Object... args) throws Exception
    {
        for (java.lang.reflect.Method m : type(name).getMethods())
        {
            // The first method with this name and argument count wins. Overloads of equal count
            // are told apart by nothing here, so the match depends on the order getMethods
            // returns.
            if (m.getName().equals(method) && m.getParameterCount() == args.length)
            {
                try
                {
                    return m.invoke(target, args);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                    // Runtime causes are rethrown bare so tests see the application's own
                    // exception. Checked causes stay wrapped.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }
}
