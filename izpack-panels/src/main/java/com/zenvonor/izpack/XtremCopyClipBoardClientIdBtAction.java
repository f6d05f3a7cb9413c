/*
 * Copy-to-clipboard button action bound to the syracuse.clientid install variable.
 */
package com.zenvonor.izpack;

import com.izforge.izpack.api.data.InstallData;

public class XtremCopyClipBoardClientIdBtAction extends CopyClipBoardBtAction
{
    public XtremCopyClipBoardClientIdBtAction(InstallData installData) {
        super(installData);
        // Assigned after super returns, so it replaces any value the base constructor gave.
        variableIdToCopy = "syracuse.clientid";
    }
}
