package garmeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real program in a child JVM, since main ends in System.exit and
 * leans on a shutdown hook.
 */
public class EDAUtilsRunnerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File root;
    private File starter;
    private File jar;
    private File binJar;
    private String output;

    @Before
    public void makeArea() throws IOException {
        root = temp.newFolder("area");
        new File(root, "lib").mkdir();
        new File(root, "bin").mkdir();
        starter = new File(root, "lib/.edautils.ini");
        jar = new File(root, "lib/designplayer.jar");
        binJar = new File(root, "bin/designplayer.jar");
    }

    /** Runs the program; a null root leaves EDAUTILS_ROOT unset. */
    private int run(String root, String debug, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "garmeno.EDAUtilsRunner"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        env.remove("EDAUTILS_ROOT");
        env.remove("EDAUTILS_ENABLE_DEBUG_ENVIRONMENT");
        if (root != null)
            env.put("EDAUTILS_ROOT", root);
        if (debug != null)
            env.put("EDAUTILS_ENABLE_DEBUG_ENVIRONMENT", debug);
        Process process = builder.start();
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private void write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
    }

    private void encrypt(byte[] content) throws Exception {
        File input = temp.newFile("input.jar");
        Files.write(input.toPath(), content);
        assertEquals(0, run(root.getPath(), null, "-encrypt", input.getPath()));
    }

    @Test
    public void encryptThenSetUpWritesTheJar() throws Exception {
        byte[] content = "PK jar content of some length".getBytes(StandardCharsets.UTF_8);
        encrypt(content);
        assertTrue(output.contains("Done"));
        assertTrue(starter.isFile());
        assertFalse(Arrays.equals(content, Files.readAllBytes(starter.toPath())));

        write(jar, "older jar");
        assertEquals(0, run(root.getPath(), null));
        assertArrayEquals(content, Files.readAllBytes(jar.toPath()));

        assertEquals(6, run(root.getPath(), null, "-encrypt", new File(root, "none.jar").getPath()));
        assertFalse(output.contains("Done"));
    }

    @Test
    public void stopRestoresTheJarFromBinOrDeletesIt() throws Exception {
        write(jar, "current");
        write(binJar, "original");
        assertEquals(0, run(root.getPath(), null, "-stop"));
        assertEquals("original", Files.readString(jar.toPath()));

        binJar.delete();
        assertEquals(0, run(root.getPath(), null, "-stop"));
        assertFalse(jar.exists());
    }

    @Test
    public void debugEnvironmentDoesNothing() throws Exception {
        encrypt(new byte[] { 1, 2, 3 });
        for (String debug : new String[] { "1", "TRUE" }) {
            assertEquals(0, run(root.getPath(), debug));
            assertFalse(jar.exists());
        }
    }

    @Test
    public void badAreaIsRefusedAndTheHookRestoresTheJar() throws Exception {
        assertEquals(1, run(null, null));
        assertEquals(2, run(new File(root, "none").getPath(), null));

        write(jar, "current");
        write(binJar, "original");
        assertEquals(3, run(root.getPath(), null));
        assertEquals("original", Files.readString(jar.toPath()));

        binJar.delete();
        assertEquals(3, run(root.getPath(), null));
        assertFalse(jar.exists());
    }

    @Test
    public void starterFileOfAnotherKeyFailsAndTheHookRestoresTheJar() throws Exception {
        write(starter, "not ciphertext of this key");
        write(jar, "current");
        write(binJar, "original");
        assertEquals(6, run(root.getPath(), null));
        assertTrue(output.contains("for further assistance"));
        assertEquals("original", Files.readString(jar.toPath()));
    }
}
