package dk.melvania.dme.data;

import dk.melvania.dme.sysinfo.Application;

import java.util.List;

/**
 * Platform access to running and installed apps and to launching files. Picture.decryptAndRun
 * calls execute with the decrypted path and empty params and mode.
 */
public interface ProcessList {
    /**
     * This method returns the list of applications, which are running as process
     */
    List<Application> getRunningAppProcesses();

    /**
     * This method returns the list of applications, which are running as service
     */
    List<Application> getRunningServices();

    /**
     * This method returns the list of applications, which are installed on the device
     */
    List<Application> getInstalledApplications();

    /**
     * This method kills the process
     *
     * @param imagename
     */
    void killProcess(String imagename);
    
    /**
     * This method kills all running processes.
     */
    void killAllProcess();
    
    /**
     * This method exits DME.
     */
    void killDme();

    /**
     * This method blocks the given applications.
     *
     * @param blacklist
     */
    void blockApplications(List<Application> blacklist);

    /**
     * This method launches the file specified by file name.
     *
     * @param fileName
     * @param attachmentParams
     * @param attachmentMode
     */
    void execute(String fileName, String attachmentParams, String attachmentMode);
    
    /**
     * This method returns the PackageName of the DME Application.
     */
    String getPackageName();
}
