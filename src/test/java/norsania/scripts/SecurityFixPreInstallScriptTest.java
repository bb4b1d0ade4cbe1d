/*
 * Tests for SecurityFixPreInstallScript. Each test builds a temporary tree of property, vendor,
 * jar and patch folders, feeds a licence answer on standard input, runs the script, and checks the
 * uninstall list file it leaves in PROP_DIR. A refused licence must throw before any list is
 * written. An accepted licence turns the patch jar lists into one uninstall line per jar that
 * exists. The tests also expect no file when there are no lists or the search root is missing.
 */
package norsania.scripts;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;
import com.sterlingcommerce.woodstock.install.utils.IPreInstall;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class SecurityFixPreInstallScriptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so restoreStdin can put back the real stream after run replaces it.
     */
    private final InputStream stdin = System.in;
    private File listFile;
    private Properties props = new Properties();
    private String scriptDir;

    @Before
    public void setUp() throws IOException {
        // Resolved against the working directory, so the tests expect to run from the project
        // root.
        props.setProperty("BIN_DIR", new File("stubs/bin").getAbsolutePath());
        File propDir = tmp.newFolder("properties");
        props.setProperty("PROP_DIR", propDir.getPath());
        listFile = new File(propDir, "uninstallvendorjars_temp");
        props.setProperty("VENDORS_DIR", tmp.newFolder("vendors").getPath());
        props.setProperty("JAR_DIR", tmp.newFolder("jars").getPath());
        // Lists are placed under patches, patches/p1 and patches/p2/sub, and all are expected to
        // be found from this directory.
        scriptDir = tmp.newFolder("patches", "p1", "scripts").getPath();
    }

    @After
    public void restoreStdin() {
        System.setIn(stdin);
    }

    private void write(String path, String text) throws IOException {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private File run(String answer) throws ServiceInstallException {
        // The trailing newline ends the licence prompt's input line.
        System.setIn(new ByteArrayInputStream((answer + "\n").getBytes()));
        IPreInstall script = new SecurityFixPreInstallScript();
        script.doPreInstallTasks(props, scriptDir);
        return listFile;
    }

    /**
     * For example, line("/v", "v1", "2.0", "a.jar") gives "v1 2.0 -j /v/v1/2.0/a.jar -targetJVM
     * EVERY -uninstall".
     */
    private static String line(String dir, String vendor, String version, String jar) {
        String path = dir + File.separator + vendor + File.separator + version + File.separator + jar;
        return vendor + " " + version + " -j " + path + " -targetJVM EVERY -uninstall";
    }

    @Test
    public void refusedLicenceAbortsBeforeTheList() throws IOException {
        write("vendors/v1/2.0/a.jar", "");
        write("patches/p1/deletevendorjars", "v1/2.0/a.jar\n");
        try {
            run("no");
            fail("refused licence was accepted");
        } catch (ServiceInstallException e) {
            assertEquals("Licence acceptance failed.", e.getMessage());
        }
        assertFalse(listFile.exists());
    }

    @Test
    public void acceptedLicenceWritesOneLinePerInstalledJar() throws Exception {
        write("vendors/v1/2.0/a.jar", "");
        write("vendors/v2/1.1/b.jar", "");
        // Only the first entry should produce a line. The extra segment is dropped, the two-part
        // entry and the blank line are skipped, and the missing jar is left out.
        write("patches/p1/deletevendorjars", "v1/2.0/a.jar/extra\nshort/line\n\nv9/1.0/missing.jar\n");
        // A differently cased file name and padded entries are still expected to match.
        write("patches/p2/sub/DeleteVendorJars", "  v2/1.1/b.jar  \n");
        List<String> lines = Files.readAllLines(run("yes").toPath());
        // Sorted because the order across list files is not fixed.
        Collections.sort(lines);
        String vendors = props.getProperty("VENDORS_DIR");
        assertEquals(Arrays.asList(line(vendors, "v1", "2.0", "a.jar"), line(vendors, "v2", "1.1", "b.jar")), lines);
    }

    @Test
    public void blankVendorsDirFallsBackToJarDir() throws Exception {
        // A value of only whitespace counts as unset.
        props.setProperty("VENDORS_DIR", " ");
        write("jars/v1/2.0/a.jar", "");
        write("patches/deletevendorjars", "v1/2.0/a.jar\n");
        List<String> lines = Files.readAllLines(run("yes").toPath());
        assertEquals(Arrays.asList(line(props.getProperty("JAR_DIR"), "v1", "2.0", "a.jar")), lines);
    }

    @Test
    public void noListWritesNoFile() throws Exception {
        assertFalse(run("yes").exists());
    }

    @Test
    public void unlistableSearchRootWritesNoFile() throws Exception {
        // This folder is never created, so the search root cannot be listed.
        scriptDir = new File(tmp.getRoot(), "gone/p1/scripts").getPath();
        assertFalse(run("yes").exists());
    }
}
