/*
 * Checks the listing of annotated action classes and methods against a jar packed at test time
 * from the compiled action classes. One test calls JarThing's static methods directly. The other
 * starts a separate JVM with JarThing as its main class, using a temporary working folder that
 * holds bin/actions/Actions.jar, and checks the printed listing.
 */
package com.sysavio.marvin.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sysavio.marvin.actions.ValidationActions;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.junit.Test;

public class ActionJarListingTest {

    /** Packs the built classes of the action package into bin/actions/Actions.jar under the given folder. */
    private static String actionsJar(Path folder) throws Exception {
        // This is the location ValidationActions was loaded from; Paths.get and resolve below need
        // it to be a folder of class files.
        URI classes = ValidationActions.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path actions = Paths.get(classes).resolve("com/sysavio/marvin/actions");
        Path jar = Files.createDirectories(folder.resolve("bin/actions")).resolve("Actions.jar");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out);
                Stream<Path> files = Files.list(actions)) {
            // Only the files directly in the package folder are packed, each under its package
            // path, so entry names match the class names.
            for (Path file : (Iterable<Path>) files::iterator) {
                jarOut.putNextEntry(new JarEntry("com/sysavio/marvin/actions/" + file.getFileName()));
                jarOut.write(Files.readAllBytes(file));
                jarOut.closeEntry();
            }
        }
        return jar.toString();
    }

    @Test
    public void annotatedActionClassesAndMethodsOfAJarAreListed() throws Exception {
        String jar = actionsJar(Files.createTempDirectory("jarthing"));
        TreeSet<String> classes = new TreeSet<String>();
        Class<Object> validation = null;
        for (Class<Object> c : JarThing.getAnnotatedClasses(jar)) {
            classes.add(c.getSimpleName());
            if (c.getSimpleName().equals("ValidationActions")) {
                validation = c;
            }
        }
        // The five expected classes are compared in sorted order, and the TreeSet makes the check
        // independent of the order JarThing returns.
        assertEquals("[LicensingActions, NormalizationActions, PrioritizationActions, ProcessingActions, ValidationActions]",
                classes.toString());

        TreeSet<String> methods = new TreeSet<String>();
        for (Method m : JarThing.getAnnotatedMethods(validation)) {
            // Each method is printed as its name with its full parameter types, for example
            // raiseError(java.lang.String).
            methods.add(JarThing.printAnnotatedMethod(m));
        }
        assertEquals("[raiseError(java.lang.String), raiseInfo(java.lang.String), raiseWarning(java.lang.String)]",
                methods.toString());
    }

    @Test
    public void mainListsTheActionsJarOfTheWorkingFolder() throws Exception {
        Path folder = Files.createTempDirectory("jarthing");
        actionsJar(folder);
        // The child runs on the same java binary and class path as the test JVM.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), JarThing.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).start();
        // Output, with stderr merged in, is read to the end before waitFor, and it doubles as the
        // assertion message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
        // The listing prints a class name on its own line, followed by its methods indented by
        // four spaces.
        assertTrue(output, output.contains("\ncom.sysavio.marvin.actions.ValidationActions\n    raise"));
        assertTrue(output, output.contains("    startWorkOrder(java.lang.String, com.sysavio.watchpoint.pmm.entities.Title)\n"));
    }
}
