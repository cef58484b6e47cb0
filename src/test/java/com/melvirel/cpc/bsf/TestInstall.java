package com.melvirel.cpc.bsf;

import com.eibus.soap.Processor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: a copy of the example install directory as this JVM's install directory (each test class
 * runs in a JVM of its own), the SOAP processor started on it as the README starts it, and SOAP posts to it.
 */
public final class TestInstall
{
    public static final String LDAP_ROOT = "cn=cpc,o=melvirel.com";
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private TestInstall()
    {
    }

    /**
     * Copies example/ to a new temporary directory and makes it the install directory, without the generated
     * files that .gitignore names (earlier runs of the tools may have left them in example/).
     */
    public static Path copyExample()
    {
        Path target = copy("example");
        try
        {
            delete(target.resolve("src"));
            delete(target.resolve("bsf/runtime"));
            try (Stream<Path> s = Files.walk(target.resolve("xmlstore")))
            {
                // Path.endsWith compares whole name elements, not characters, so only a folder
                // with exactly these three last names matches.
                for (Path runtime : s.filter(p -> p.endsWith("Melvirel/WS-AppServer/runtime")).toList())
                {
                    delete(runtime);
                }
            }
            // the copy's settings point at the copy's own configuration and deploy folder
            Path settings = target.resolve("components/wsappserver/config/wsapps.properties");
            // Backslashes become forward slashes because a properties file reads a backslash as an
            // escape, so a Windows path would not survive. For example, "=example/deploy" becomes
            // "=/tmp/bsf-install123/deploy".
            Files.writeString(settings, Files.readString(settings).replace("=example/", "=" + target.toString().replace('\\', '/') + "/"));
            return target;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes a file or folder with all it holds, if it is there. */
    private static void delete(Path path) throws IOException
    {
        if (Files.exists(path))
        {
            try (Stream<Path> s = Files.walk(path))
            {
                // Reverse order visits children before the folders that hold them, so each folder
                // is empty when it is deleted. The results of the delete calls are ignored.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Copies an install directory of the project to a new temporary directory and makes it the install directory. */
    public static Path copy(String folder)
    {
        try
        {
            Path target = Files.createTempDirectory("bsf-install");
            Path source = Paths.get(folder);
            try (Stream<Path> files = Files.walk(source))
            {
                for (Path p : (Iterable<Path>) files::iterator)
                {
                    // The first path walked is the source itself, which relativizes to an empty
                    // path and resolves to target. That folder already exists, so
                    // createDirectories does nothing.
                    Path to = target.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p))
                    {
                        Files.createDirectories(to);
                    }
                    else
                    {
                        Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // System properties hold for the whole JVM, so each JVM can have only one install
            // directory.
            System.setProperty("eib.installdir", target.toString());
            System.setProperty("ldap.root", LDAP_ROOT);
            return target;
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** A tool's main method. */
    public interface Main
    {
        void main(String[] args) throws Exception;
    }

    /** What the main prints. */
    public static String run(Main main, String... args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            main.main(args);
        }
        finally
        {
            // Restored in finally, so a main that throws still gives System.out back. Its printed
            // text is then lost.
            System.setOut(out);
        }
        return printed.toString();
    }

    /** Starts the processor on the given configuration file, at a free port of 127.0.0.1. */
    public static Processor startProcessor(Path configuration) throws Exception
    {
        // Binding port 0 lets the system pick a free port. The socket closes again before the
        // processor starts, so the processor can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("bus.gateway", "http://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        Processor processor = new Processor(configuration.toString());
        processor.start();
        return processor;
    }

    /** Posts the method elements in a SOAP envelope to the running processor; returns the response text. */
    public static HttpResponse<String> post(String methods) throws Exception
    {
        // The methods text goes in unescaped, so it must already be well-formed XML.
        String envelope = "<SOAP:Envelope xmlns:SOAP=\"" + SOAP_NS + "\"><SOAP:Body>" + methods + "</SOAP:Body></SOAP:Envelope>";
        HttpRequest request = HttpRequest.newBuilder(URI.create(Processor.getGatewayAddress()))
            .header("Content-Type", "text/xml; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
        // The response comes back whatever its status, and callers check it themselves.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
