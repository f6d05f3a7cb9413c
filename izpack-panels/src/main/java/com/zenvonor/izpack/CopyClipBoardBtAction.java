package com.zenvonor.izpack;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.panels.userinput.action.ButtonAction;
import com.izforge.izpack.util.Console;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/**
 * Copy button: puts the value of the installer variable named by variableIdToCopy on the system
 * clipboard and lets the installer go on.
 */
public abstract class CopyClipBoardBtAction extends ButtonAction
{
    protected String variableIdToCopy;

    public CopyClipBoardBtAction(InstallData installData) {
        super(installData);
    }

    @Override
    public boolean execute() {
        StringSelection selection = new StringSelection(installData.getVariable(variableIdToCopy));
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        return true;
    }

    @Override
    public boolean execute(Console console) {
        return execute();
    }

    @Override
    public boolean execute(Prompt prompt) {
        return execute();
    }
}
