// Stand-in for the host installer's plug-in interface for pre-install scripts.
package com.sterlingcommerce.woodstock.install.utils;

import com.sterlingcommerce.woodstock.install.module_loader.ServiceInstallException;

import java.util.Properties;

public interface IPreInstall {
    void doPreInstallTasks(Properties siEnvProps, String patchScriptDir) throws ServiceInstallException;
}
