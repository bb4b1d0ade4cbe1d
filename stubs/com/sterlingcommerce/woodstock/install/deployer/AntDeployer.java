// Stand-in for the host installer's Ant deployer: runs one target of a build file with Apache Ant.
package com.sterlingcommerce.woodstock.install.deployer;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AntDeployer {
    private String targetName;
    private Map<String, String> userProps = new HashMap<String, String>();

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setUserProps(Map<String, String> userProps) {
        this.userProps = userProps;
    }

    /**
     * Runs the target; a failed build is thrown as Ant's BuildException.
     */
    public void deploy(String buildFile) {
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.out);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        project.init();
        for (Map.Entry<String, String> prop : userProps.entrySet()) {
            project.setUserProperty(prop.getKey(), prop.getValue());
        }
        ProjectHelper.configureProject(project, new File(buildFile));
        project.executeTarget(targetName);
    }
}
