/*
 * Extends the IzPack console user-input panel so that getId reports the panel id of the PanelView
 * given at construction; all other behaviour is inherited unchanged.
 */
package com.zenvonor.izpack;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.factory.ObjectFactory;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.api.rules.RulesEngine;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.util.Console;
import com.izforge.izpack.util.PlatformModelMatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserInputConsolePanel extends com.izforge.izpack.panels.userinput.UserInputConsolePanel
{
    private static Logger logger = Logger.getLogger(UserInputConsolePanel.class.getName());
    private static final String logPrefix="UserInputConsolePanel - ";
    private static final long serialVersionUID = -7012412045507783535L;
    /**
     * The same view passed to the superclass, kept here because getId reads its panel id.
     */
    private PanelView<ConsolePanel> panelView;

    public UserInputConsolePanel(Resources resources, ObjectFactory objFactory, RulesEngine rulesEngine, PlatformModelMatcher pfModelMatcher, Console console, Prompt prompt, PanelView<ConsolePanel> panelView, InstallData installData) {
        super(resources, objFactory, rulesEngine, pfModelMatcher, console, prompt, panelView, installData);
        this.panelView=panelView;
    }

    /**
     * Asks the stored view for its panel id on each call and logs it at FINE first, so the result
     * is whatever that view returns at that moment.
     */
    public String getId()
    {
        logger.log(Level.FINE, logPrefix + "getId" + panelView.getPanelId());
        return panelView.getPanelId();
    }
}
