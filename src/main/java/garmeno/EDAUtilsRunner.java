/*
 * Prepares a runtime directory by decrypting a starter file, lib/.edautils.ini under
 * EDAUTILS_ROOT, into lib/designplayer.jar, and can also encrypt a given file into that starter
 * file or restore the lib jar on "-stop". Both directions go through freezer with one fixed AES
 * key, so defreeze undoes freeze. A custom security manager records every System.exit status in
 * MyShutdownHook.EXIT_STATUS, and the shutdown hook reads it. On any non-zero or unknown status
 * the hook replaces the lib jar with bin/designplayer.jar, or deletes it when that copy is absent.
 * Each exit code marks where startup stopped.
 */
package garmeno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Permission;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility usable to set up the environment at runtime.
 */
public class EDAUtilsRunner {

    public static void main(String args[]) throws InterruptedException {

        // When debug mode is set to "1" or any casing of "true", main returns before the security
        // manager or shutdown hook is installed, so nothing is created, restored or deleted.
        String devRun = System.getenv("EDAUTILS_ENABLE_DEBUG_ENVIRONMENT");
        if (devRun != null && (devRun.equals("1") || devRun.toLowerCase().equals("true")))
            return;

        String EDAUTILS_ROOT_STR = "EDAUTILS_ROOT";

        String root = System.getenv(EDAUTILS_ROOT_STR);
        if (root == null) {
            System.err.println("Job Starter failed : " + EDAUTILS_ROOT_STR + " is not set ...");
            System.exit(1);
        }
        // On platforms whose separator is a backslash, the regex "\\\\" matches one backslash, so
        // C:\tools\eda becomes C:/tools/eda and the "/lib/..." paths below join consistently.
        if ('/' != File.separatorChar)
            root = root.replaceAll("\\\\", "/");

        File rootDir = new File(root);
        File dplib = new File(root + "/lib/.edautils.ini");
        File jarfile = new File(root + "/lib/designplayer.jar");
        File myjarfile = new File(root + "/bin/designplayer.jar");
        File libpath = new File(root + "/lib");

        // This must precede every System.exit below, so each exit status reaches the hook before
        // it runs.
        SecurityManager security = new ExitMonitorSecurityManager();
        System.setSecurityManager(security);

        // add shutdown hook to restore or remove the jar when the application
        // terminates with a non-zero status
        Runtime.getRuntime().addShutdownHook(new Thread(new MyShutdownHook(jarfile, myjarfile)));

        // Only the first "-encrypt" that has a following argument is handled. Two or more
        // arguments without it fall through to the normal initialization below.
        if (args.length > 1) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-encrypt") && i + 1 < args.length) {
                    File inputFile = new File(args[i + 1]);
                    freeze(inputFile, dplib);
                    System.out.println("Done");
                    System.exit(0);
                }
            }
        } else if (1 == args.length) {
            // A single argument other than "-stop" also falls through to initialization.
            if (args[0].equals("-stop")) {
                try {
                    System.out.println("Cleaning up environment ........");
                    try {
                        if (myjarfile.exists())
                            copyFile(myjarfile, jarfile);
                        else
                            jarfile.delete();
                    } catch (Exception e) {
                        // do nothing.
                    }
                    System.exit(0);
                } catch (Exception e) {
                    // do nothing
                }
            }
        }

        // Reached only with a non-null root, so in practice this rejects an empty EDAUTILS_ROOT.
        if (root == null || root.isEmpty()) {
            System.err.println("Job Starter failed : " + EDAUTILS_ROOT_STR + " is not set ...");
            System.exit(1);
        }

        if (!rootDir.exists() || !rootDir.isDirectory()) {
            System.err.println("Job Starter failed : " + EDAUTILS_ROOT_STR + " is not set properly ...");
            System.exit(2);
        }

        if (!dplib.exists()) {
            System.err.println("Job Starter failed : starter file is missing ...");
            System.exit(3);
        }

        // check write permission
        if (!libpath.canWrite()) {
            try {
                // setWritable reports failure through its return value rather than an exception,
                // so the check below decides.
                libpath.setWritable(true);
            } catch (Exception e) {

            }
        }
        if (!libpath.canWrite()) {
            System.err.println("Job Starter failed : Installation area '" + root
                    + "' is not writable provide write permission to all the files and folders inside this ...");
            System.exit(4);
        }



        try {

            System.out.println("Initializing environment ........");

            // delete jar
            if (jarfile.exists()) {
                try {
                    jarfile.setWritable(true);
                    jarfile.delete();
                } catch (Exception e) {
                    // do nothing.
                }
            }
            // Success ends with status 0, which makes the hook leave the freshly decrypted jar in
            // place. A failure inside freezer exits with 6 and the hook restores or deletes it.
            defreeze(dplib, jarfile);
            Thread.sleep(1000);
            System.exit(0);

        } catch (Exception e) {
            System.err.println("Job Starter failed : failed to create environment ...");
            System.exit(6);
        }

    }

    public static void freeze(File inputFile, File outputFile) {
        freezer(Cipher.ENCRYPT_MODE, inputFile, outputFile);
    }

    public static void defreeze(File inputFile, File outputFile) {
        freezer(Cipher.DECRYPT_MODE, inputFile, outputFile);
    }

    /**
     * Reads the whole input into memory, transforms it in one doFinal call and writes the result,
     * overwriting outputFile. Any failure, including a wrong key or corrupt input, exits with
     * status 6.
     */
    private static void freezer(int cipherMode, File inputFile, File outputFile) {
        try {
            Key secretKey = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");
            // The bare "AES" transformation uses the provider's default mode and padding, so
            // encrypted output is padded to whole 16-byte blocks: a 100-byte file becomes 112
            // bytes, and decryption strips the padding.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(cipherMode, secretKey);

            // The array size comes from the file length cast to int.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            try (FileInputStream inputStream = new FileInputStream(inputFile)) {
                inputStream.read(inputBytes);
            }

            byte[] outputBytes = cipher.doFinal(inputBytes);

            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                outputStream.write(outputBytes);
            }
        } catch (Exception ex) {
            System.err.println("Job Starter failed : contact help@support.example for further assistance ...");
            System.exit(6);
        }
    }

    /**
     * A security manager which records the status passed to System.exit()
     * through the checkExit() method, so that the shutdown hook can decide
     * whether to act.
     */
    private static class ExitMonitorSecurityManager extends SecurityManager {

        /**
         * Both checkPermission overrides allow every operation, so installing this manager blocks
         * nothing.
         */
        @Override
        public void checkPermission(Permission perm) {
            // do nothing
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            // do nothing
        }

        @Override
        public void checkExit(int status) {
            // The inherited check calls the permissive checkPermission, so it never throws and the
            // status is always recorded.
            super.checkExit(status);
            MyShutdownHook.EXIT_STATUS = status;
        }
    }

    /**
     * A ShutdownHook to catch the status of main thread and perform actions
     * accordingly.
     */
    private static class MyShutdownHook implements Runnable {

        /**
         * Shared with the security manager. It stays null when the JVM shuts down without
         * System.exit, for example on an interrupt signal, and the hook treats that like a
         * failure.
         */
        public static Integer EXIT_STATUS;

        private File jarfile;
        private File myjarfile;

        public MyShutdownHook(File jarfile, File myjarfile) {
            this.jarfile = jarfile;
            this.myjarfile = myjarfile;
        }

        @Override
        public void run() {
            // A clean exit with status 0 leaves the jar untouched. Every other case restores it
            // from bin or deletes it, and errors are swallowed because the JVM is already shutting
            // down.
            if (EXIT_STATUS == null || EXIT_STATUS != 0) {
                // on an unknown or non-zero exit status restore the jar from
                // bin, or delete it if there is none
                if (jarfile != null)
                    if (myjarfile != null) {
                        try {
                            if (myjarfile.exists())
                                copyFile(myjarfile, jarfile);
                            else
                                jarfile.delete();
                        } catch (Exception e) {
                            // do nothing.
                        }
                    }

            }
        }
    }

    /**
     * Copies a file from one name to the other
     *
     * @param source
     *            file pointer referencing the source file
     * @param destination
     *            file pointer referencing the destination file
     * @exception IOException
     *                on IO Error.
     */
    public static void copyFile(File source, File destination)
            throws IOException {
        // A directory destination receives the copy under the source's file name.
        if (destination.isDirectory()) {
            destination = new File(destination, source.getName());
        }
        FileInputStream input = new FileInputStream(source);
        copyFile(input, destination);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream, truncating any existing
     * destination, then closes both streams.
     */
    public static void copyFile(InputStream input, File destination)
            throws IOException {
        OutputStream output = new FileOutputStream(destination);
        byte[] buffer = new byte[1024];
        int bytesRead = input.read(buffer);
        while (bytesRead >= 0) {
            output.write(buffer, 0, bytesRead);
            bytesRead = input.read(buffer);
        }
        input.close();
        output.close();
    }
}
