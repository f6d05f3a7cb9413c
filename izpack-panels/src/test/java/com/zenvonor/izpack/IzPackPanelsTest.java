/*
 * Tests the installer panel classes. The copy buttons must put installer variables on the system
 * clipboard, and the panel helper must map UserInputPanel to its console and automated classes. An
 * automated run must record and set nothing, both panel kinds must report their panel id, and the
 * testing main must print an exact message. JUnit makes a new instance for each test method, so
 * each test starts from an empty variable set.
 */
package com.zenvonor.izpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.izforge.izpack.api.adaptator.IXMLElement;
import com.izforge.izpack.api.adaptator.impl.XMLElementImpl;
import com.izforge.izpack.api.data.LocaleDatabase;
import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.handler.Prompt;
import com.izforge.izpack.api.resource.Messages;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.resource.ResourceManager;
import com.izforge.izpack.installer.console.ConsolePanelView;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.util.PanelHelper;
import com.izforge.izpack.util.Console;
import com.izforge.izpack.util.PlatformModelMatcher;
import com.izforge.izpack.util.Platforms;
import com.zenvonor.izpack.testing.Test;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

public class IzPackPanelsTest {

    /**
     * Built on a fresh DefaultVariables, so a variable set in one test is never seen by another.
     */
    private final GUIInstallData installData = new GUIInstallData(new DefaultVariables(), Platforms.LINUX);

    /**
     * Reads the clipboard back as text. This fails if the clipboard holds no string, and it fails
     * when no system clipboard is available.
     */
    private static Object clipboard() throws Exception {
        return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @org.junit.Test
    public void consoleCopyButtonPutsTheClientIdOnTheClipboard() throws Exception {
        assertEquals(UserInputConsolePanel.class, PanelHelper.getConsolePanel(UserInputPanel.class.getName()));
        // The base copy action reads the variable named by variableIdToCopy, so this test passes
        // only if that field names syracuse.clientid.
        installData.setVariable("syracuse.clientid", "client-7");
        // The cast picks the Console overload, since a bare null would match both execute(Console)
        // and execute(Prompt). The overload ignores its argument and delegates to execute(), so
        // null is accepted and the result is true.
        assertTrue(new XtremCopyClipBoardClientIdBtAction(installData).execute((Console) null));
        assertEquals("client-7", clipboard());
    }

    @org.junit.Test
    public void guiCopyButtonPutsTheSecretOnTheClipboard() throws Exception {
        installData.setVariable("syracuse.secret", "s3cret");
        // Same pattern as the console test, but the Prompt cast picks the Prompt overload.
        assertTrue(new XtremCopyClipBoardClientSecretBtAction(installData).execute((Prompt) null));
        assertEquals("s3cret", clipboard());
    }

    @org.junit.Test
    public void automatedInstallGoesThroughTheHelperAndRecordsNothing() throws Exception {
        assertEquals(UserInputPanelAutomationHelper.class, PanelHelper.getAutomatedPanel(UserInputPanel.class.getName()));
        IXMLElement panelRoot = new XMLElementImpl("credentials");
        UserInputPanelAutomationHelper helper = new UserInputPanelAutomationHelper();
        // The record is made before the automated run, as the installer does it. The empty element
        // stays childless, and the variable stays unset.
        helper.createInstallationRecord(installData, panelRoot);
        helper.runAutomated(installData, panelRoot);
        assertFalse(panelRoot.hasChildren());
        assertEquals(null, installData.getVariable("syracuse.clientid"));
    }

    @org.junit.Test
    public void panelsGiveTheIdOfTheirPanel() throws Exception {
        // The path is relative to the working directory, so this test only finds its resources
        // when run from the module directory.
        ResourceManager resources = new ResourceManager(new URLClassLoader(new URL[] {new File("../examples/src/main/izpack/").toURI().toURL()}));
        resources.setResourceBasePath("/");
        installData.setMessages(new LocaleDatabase((Messages) null, null));
        PlatformModelMatcher matcher = new PlatformModelMatcher(new Platforms(), Platforms.LINUX);
        Panel panel = new Panel();
        panel.setPanelId("credentials");
        // The console panel takes its id from this view, and the view takes it from panel.
        ConsolePanelView view = new ConsolePanelView(panel, null, installData, null);
        assertEquals("credentials", new UserInputConsolePanel(resources, null, null, matcher, null, null, view, installData).getId());
        assertEquals("credentials", new UserInputPanel(panel, null, installData, resources, null, null, matcher, null).getId());
    }

    @org.junit.Test
    public void testingMainPrintsItsMessage() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The stream autoflushes, so the text is in printed before the assertion.
        System.setOut(new PrintStream(printed, true));
        try {
            Test.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The expected text has no line separator, so main must not end its output with one.
        assertEquals("Loaching testing ... ", printed.toString());
    }
}
