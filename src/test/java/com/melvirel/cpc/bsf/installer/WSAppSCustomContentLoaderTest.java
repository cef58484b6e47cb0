/*
 * Runs the install loader through the content manager on an example copy whose wsapps.properties
 * was deleted. It then checks that WSAppSProperties reports the copy's bsfconfig.xml path and
 * deploy folder.
 */
package com.melvirel.cpc.bsf.installer;

import com.eibus.contentmanagement.ISVContentManager;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.util.WSAppSProperties;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The content manager runs the install loader; the runtime then reads the settings it wrote. */
class WSAppSCustomContentLoaderTest
{
    @Test
    void installWritesTheSettingsTheRuntimeReads() throws Exception
    {
        Path install = TestInstall.copyExample();
        // With the file gone, the paths read afterwards can only come from what the loader writes.
        Files.delete(install.resolve("components/wsappserver/config/wsapps.properties"));

        ISVContentManager.main(new String[] { WSAppSCustomContentLoader.class.getName() });

        assertEquals(install.resolve("bsf/bsfconfig.xml").toString(), WSAppSProperties.getConfigFilePath());
        assertEquals(install.resolve("bsf/runtime/deploy").toString(), WSAppSProperties.getDeployFolderPath());
    }
}
