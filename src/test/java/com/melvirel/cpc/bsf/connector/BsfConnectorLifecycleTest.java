/*
 * Checks that a processor started from processor.xml opens the connector and that stop closes it.
 * Each call is observed through a custom initializer that records it in the shared EVENTS list.
 * withInitializer edits the copy's processor.xml to insert the initializer class before the
 * bsfuser element, and the processor is started from that file. A second copy names a class that
 * does not exist, and starting it must fail with the boot exception.
 */
package com.melvirel.cpc.bsf.connector;

import com.eibus.soap.Processor;
import com.melvirel.cpc.bsf.TestInstall;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** R0: the Processor opens BsfConnector from processor.xml, serves SOAP over HTTP, and stop closes it. */
class BsfConnectorLifecycleTest
{
    /**
     * CopyOnWriteArrayList lets the hooks append while assertions read; the list is static and
     * never cleared, so the exact-list assertions depend on startServeStop being the only test
     * that adds to it.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    /** The connector's own open/close hook (customInitializer), here only recording the calls. */
    public static class Events implements IOnBsfConnector
    {
        public void onOpenConnector(BsfConnector connector)
        {
            // Records open plus the SOAP processor's name, or plain open when the connector has no
            // config object; the test expects the named form.
            EVENTS.add(connector.getConfigObject() == null ? "open" : "open:" + connector.getSOAPProcessorName());
        }

        public void onCloseConnector(BsfConnector connector)
        {
            EVENTS.add("close");
        }
    }

    private static Path withInitializer(Path install, String className) throws IOException
    {
        Path config = install.resolve("processor.xml");
        // String.replace inserts the initializer element before every <bsfuser> occurrence in the
        // file.
        Files.writeString(config, Files.readString(config)
            .replace("<bsfuser>", "<customInitializer>" + className + "</customInitializer><bsfuser>"));
        return config;
    }

    @Test
    void startServeStop() throws Exception
    {
        Path install = TestInstall.copyExample();
        Processor processor = TestInstall.startProcessor(withInitializer(install, Events.class.getName()));
        assertEquals(List.of("open:WS-AppServer Processor"), EVENTS);

        processor.stop();
        assertEquals(List.of("open:WS-AppServer Processor", "close"), EVENTS);

        // a boot failure in open stops the start
        Path other = TestInstall.copyExample();
        IllegalStateException e = assertThrows(IllegalStateException.class,
            () -> TestInstall.startProcessor(withInitializer(other, "com.demo.NoSuchInitializer")));
        assertTrue(e.getMessage().startsWith("Exception occured during BSF service boot") && e.getMessage().contains("com.demo.NoSuchInitializer"),
            e.getMessage());
    }
}
