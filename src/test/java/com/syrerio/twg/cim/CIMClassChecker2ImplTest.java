package com.syrerio.twg.cim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cimom.CIMObjectManager;

public class CIMClassChecker2ImplTest {

    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    private static String oldRoot;

    @BeforeClass
    public static void pointRoot() {
        // CIMClassChecker2Impl resolves the config file once, when it is loaded
        oldRoot = System.setProperty("twg.root", root.getRoot().getPath());
    }

    @AfterClass
    public static void restoreRoot() {
        if (oldRoot == null) System.clearProperty("twg.root");
        else System.setProperty("twg.root", oldRoot);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    /** The port from the config file, and the object manager's answer per class. */
    @Test
    public void checkClassAsksTheLocalCimom() throws Exception {
        assertEquals("5988", CIMClassChecker2Impl.getLocalCimomPort());

        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        File dir = new File(root.getRoot(), "cimom");
        write(new File(dir, "cimserver_current.conf"), "httpPort=" + port + "\n");
        assertEquals(String.valueOf(port), CIMClassChecker2Impl.getLocalCimomPort());

        File repository = new File(dir, "repository");
        write(repository, "root/cimv2 CIM_ManagedElement\n"
                        + "root/cimv2 CIM_ComputerSystem CIM_ManagedElement\n");
        CIMObjectManager cimom = new CIMObjectManager(root.getRoot());
        CIMClassChecker2 checker = new CIMClassChecker2Impl("root/cimv2");
        try {
            assertTrue(checker.checkClass("CIM_ComputerSystem"));
            assertTrue(checker.checkClass("CIM_ManagedElement"));
            assertFalse(checker.checkClass("CIM_NoSuchClass"));

            write(repository, "root/cimv2 CIM_ManagedElement extra words\n");
            try {
                checker.checkClass("CIM_ManagedElement");
                fail("CIM_ERR_FAILED not thrown");
            }
            catch (Exception e) {
                assertEquals("CIM_ERR_FAILED", e.getMessage());
            }
        }
        finally {
            checker.close();
            cimom.close();
        }
    }
}
