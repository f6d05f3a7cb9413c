/*
 * Extends the IzPack Swing user-input panel so that getId returns the id of the Panel definition
 * given at construction; all other behaviour is inherited.
 */
package com.zenvonor.izpack;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.util.PlatformModelMatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserInputPanel extends com.izforge.izpack.panels.userinput.UserInputPanel
{

    private static Logger logger = Logger.getLogger(UserInputPanel.class.getName());
    private static final String logPrefix="UserInputPanel - ";
    private static final long serialVersionUID = 1L;
    /**
     * Panel definition also handed to super, kept so getId can read its id.
     */
    private Panel panel;

    public UserInputPanel(Panel panel, InstallerFrame parent, GUIInstallData guiInstallData, Resources resources, RulesEngine rules, ObjectFactory factory, PlatformModelMatcher matcher, Prompt prompt) {
        super(panel, parent, guiInstallData, resources, rules, factory, matcher, prompt);
        this.panel=panel;
    }

    /**
     * Reads the id from the stored Panel on each call and logs it at FINE before returning it.
     */
    public String getId()
    {
        logger.log(Level.FINE, logPrefix + "getId" + panel.getPanelId());
        return panel.getPanelId();
    }
}
