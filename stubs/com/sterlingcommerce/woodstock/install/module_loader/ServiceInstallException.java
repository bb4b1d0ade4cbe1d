// Stand-in for the host installer's exception that aborts an install step.
package com.sterlingcommerce.woodstock.install.module_loader;

public class ServiceInstallException extends Exception {
    public ServiceInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
