/*
 * Implements IzPack's PanelAutomation for unattended installs, but each of its three methods only
 * writes a FINE log message: nothing is added to panelRoot, no overrides are applied and no
 * install variables are set.
 */
package com.zenvonor.izpack;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Overrides;
import com.izforge.izpack.api.exception.InstallerException;
import com.izforge.izpack.installer.automation.PanelAutomation;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserInputPanelAutomationHelper implements PanelAutomation
{
    private static Logger logger = Logger.getLogger(UserInputPanelAutomationHelper.class.getName());
    private static final String logPrefix="UserInputPanelAutomationHelper - ";

    public UserInputPanelAutomationHelper() {
    }

    @Override
    public void createInstallationRecord(InstallData installData, IXMLElement panelRoot) {
        // Both arguments go into the message through their toString, so the log shows whatever
        // those return.
        logger.log(Level.FINE, logPrefix + "createInstallationRecord - installData: " + installData + " xmlElement: " + panelRoot);
    }

    @Override
    public void processOptions(InstallData installData, Overrides overrides) {
        logger.log(Level.FINE, logPrefix + "processOptions");
    }

    @Override
    public void runAutomated(InstallData installData, IXMLElement panelRoot) throws InstallerException {
        // Declared to throw InstallerException, yet nothing in this body throws it.
        logger.log(Level.FINE, logPrefix + "runAutomated");

    }
}
