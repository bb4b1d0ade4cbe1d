// Stand-in for the host installer: loads siEnvProps from args[0] and runs the pre-install script for args[1].
import com.sterlingcommerce.woodstock.install.utils.IPreInstall;
import norsania.scripts.SecurityFixPreInstallScript;

import java.io.FileInputStream;
import java.util.Properties;

public class PreInstallHost {
    public static void main(String[] args) throws Exception {
        Properties siEnvProps = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        try {
            siEnvProps.load(in);
        } finally {
            in.close();
        }
        IPreInstall script = new SecurityFixPreInstallScript();
        script.doPreInstallTasks(siEnvProps, args[1]);
    }
}
