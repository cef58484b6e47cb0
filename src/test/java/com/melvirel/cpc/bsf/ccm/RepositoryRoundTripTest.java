package com.melvirel.cpc.bsf.ccm;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.TestInstall;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** A model package in the XMLStore is read by RepositoryReader and written back by RepositoryWriter unchanged. */
class RepositoryRoundTripTest
{
    @Test
    void exampleModelSurvivesReadAndWrite() throws Exception
    {
        Path packageDir = TestInstall.copyExample().resolve(
            "xmlstore/organization/o=system," + TestInstall.LDAP_ROOT + "/Melvirel/WS-AppServer/repository/packages/Demo");
        // Snapshot of the package's files before the write.
        Map<String, String> before = model(packageDir);

        // The package is written back exactly as it was read.
        RepositoryWriter.writePackage(new RepositoryReader().getPackage("Demo"));

        Map<String, String> after = model(packageDir);
        // a class without a template id is written with the default one
        after.replaceAll((file, xml) -> xml.replace("<templateid>1020</templateid>", ""));
        // A file the writer added or removed shows up as a different key set.
        assertEquals(before, after);
    }

    /** The package's files, each as compact XML text. */
    private static Map<String, String> model(Path dir) throws Exception
    {
        // One Document loads every file of the package.
        Document doc = new Document();
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> list = Files.list(dir))
        {
            // The cast lets the stream's iterator drive a for-each loop; try-with-resources closes
            // the directory listing.
            for (Path p : (Iterable<Path>) list::iterator)
            {
                files.put(p.getFileName().toString(), Node.writeToString(doc.load(p.toString()), false));
            }
        }
        return files;
    }
}
