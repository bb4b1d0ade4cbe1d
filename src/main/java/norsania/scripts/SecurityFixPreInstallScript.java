/*
 * Runs a pre-install step in two stages: an Ant build file called ApacheSecurityFixes.xml in the
 * BIN_DIR directory runs at target "execute", then a list of vendor jars to uninstall is built.
 * For that list, every file named deletevendorjars (case ignored) under the directory two levels
 * above the patch script directory is read. Each listed jar that still exists becomes one
 * uninstall command line in uninstallvendorjars_temp under PROP_DIR. The class is its own
 * FileFilter, so accept decides what the recursive listfiles search keeps.
 */
package norsania.scripts;

import com.sterlingcommerce.woodstock.install.deployer.AntDeployer;
import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;
import com.sterlingcommerce.woodstock.install.utils.IPreInstall;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SecurityFixPreInstallScript implements IPreInstall, FileFilter {    
    private static final String BIN_DIR = "BIN_DIR";
    private static final String ANT_SCRIPT_NAME = "ApacheSecurityFixes.xml";
    private static final String ANT_SCRIPT_TARGET_NAME = "execute";
    
    public SecurityFixPreInstallScript() {
        
    }

    /**
     * The Ant step goes first, and any failure there throws before the jar list is written.
     */
    public void doPreInstallTasks(Properties siEnvProps, String patchScriptDir) throws ServiceInstallException {
        callExternalAntLicenseTask(siEnvProps);
        uninstallJars(siEnvProps, patchScriptDir);
    }

    private void callExternalAntLicenseTask(Properties siEnvProps)
            throws ServiceInstallException {
        
        // A missing BIN_DIR property makes the File constructor throw NullPointerException here,
        // outside the try, so it reaches the caller without being wrapped.
        File binDir = new File(siEnvProps.getProperty(BIN_DIR));
        System.out.println("Calling ant file: " + ANT_SCRIPT_NAME + " in directroy " + binDir);

        File buildFile = new File(binDir.getPath() + File.separator + ANT_SCRIPT_NAME);
        try
        {
            Map<String, String> userPropMap = new HashMap<String, String>();
            // The build file's absolute path goes to Ant as the ant.file user property, next to
            // the chosen target.
            userPropMap.put("ant.file", buildFile.getAbsolutePath());
            AntDeployer antDeployer = new AntDeployer();
            antDeployer.setTargetName(ANT_SCRIPT_TARGET_NAME);
            antDeployer.setUserProps(userPropMap);
            antDeployer.deploy(buildFile.getPath());
        } catch (Exception e)
        {
            e.printStackTrace();
            // Every exception from the Ant run, checked or not, is rethrown as
            // ServiceInstallException with the cause kept.
            throw new ServiceInstallException("Licence acceptance failed.", e);
        }
    }

    private void uninstallJars(Properties siEnvProps, String patchScriptDir) throws ServiceInstallException {
        // Two parents up: patchScriptDir /a/b/c/d gives workdir /a/b as the root of the search.
        String workdir = new File(patchScriptDir).getParentFile().getParentFile().getAbsolutePath();
        System.out.println("Searching for deletevendorjars files in:" + workdir);
        String propDir = siEnvProps.getProperty("PROP_DIR");
        String vendorDir = siEnvProps.getProperty("VENDORS_DIR");
        // VENDORS_DIR is used unless it is null or only whitespace, in which case JAR_DIR is the
        // jar root.
        if (vendorDir == null || vendorDir.trim().length() == 0)
            vendorDir = siEnvProps.getProperty("JAR_DIR");
        List<File> deleteVendorJarsFiles = new ArrayList<File>();
        listfiles(workdir, deleteVendorJarsFiles);
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {                
            File fout = new File(propDir, "uninstallvendorjars_temp");
            // The output file is opened only when at least one deletevendorjars file was found, so
            // bw stays null and nothing is written otherwise. FileWriter replaces any earlier
            // content.
            if (deleteVendorJarsFiles.size() > 0) {
                fw = new FileWriter(fout);
                bw = new BufferedWriter(fw);
            }                
            for (File f : deleteVendorJarsFiles) {
                if (f != null && f.exists() && f.isFile()) {
                    FileReader fr = null;
                    BufferedReader br = null;
                    try {
                        fr = new FileReader(f);
                        br = new BufferedReader(fr);
                        String line = null;
                        while ((line = br.readLine()) != null)
                        {
                            line = line.trim();      
                            // A line such as acme/lib/x.jar splits into three parts. Extra parts
                            // are ignored, and blank lines or lines with fewer than three parts
                            // are skipped.
                            String[] jarprops = line.split("/");
                            if( jarprops != null && jarprops.length >= 3) {
                                String vendorfilepath = vendorDir + File.separator + jarprops[0] + File.separator + jarprops[1] + File.separator + jarprops[2];
                                File jar = new File(vendorfilepath);
                                // Jars already absent from the vendor tree get no uninstall line.
                                if( ! jar.exists() )
                                        continue;
                                // With vendorDir /v that line becomes "acme lib -j
                                // /v/acme/lib/x.jar -targetJVM EVERY -uninstall".
                                bw.write(jarprops[0]  + " " + jarprops[1] + " -j " + vendorfilepath + " -targetJVM EVERY -uninstall");
                                bw.newLine();
                            }
                        }
                    } catch (IOException ioe) {
                        // A read error in one list file stops the whole step, so no later list
                        // file is processed.
                        throw new ServiceInstallException("Could not parse deletevendorjars file" + f, ioe);
                    } finally {
                        // Both readers are closed whatever the outcome, and errors while closing
                        // are ignored.
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException ignore) {
                            }
                        }
                        if (fr != null) {
                            try {
                                fr.close();
                            } catch (IOException ignore) {
                            }
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            throw new ServiceInstallException("Error writing uninstallvendorjars_temp file", e);
        }
        finally {
            // Closing the buffered writer flushes its pending lines to uninstallvendorjars_temp.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ignore) {
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException ignore) {
                }
            }           
        }
    }

    public boolean accept(File f)
    {
        // Paths that no longer exist are rejected before their type is checked.
        if ((f == null) || (!f.exists()))
        {
                return false;
        }else if ((f.isDirectory()) || ((f.isFile()) && ("deletevendorjars".equalsIgnoreCase(f.getName()))))
        {
                return true;
        }else
        {
                return false;
        }
    }

    /**
     * Walks the tree depth-first and appends every matching file to deleteVendorJarsFiles. A
     * directory that cannot be listed is skipped.
     */
    private void listfiles(String directoryName, List<File> deleteVendorJarsFiles)
    {
      File directory = new File(directoryName);
      File[] fList = directory.listFiles(this);
      // listFiles returns null when the path is not a directory or cannot be read.
      if (fList == null)
        return;
      for (File file : fList) {
        if (file.isFile())
        {
          deleteVendorJarsFiles.add(file);
        }
        else
        {
          if (file.isDirectory()){
            listfiles(file.getAbsolutePath(), deleteVendorJarsFiles);
          }
        }
      }
    }
}
