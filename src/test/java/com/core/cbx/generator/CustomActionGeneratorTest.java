/*
 * Runs CustomActionGenerator.main with its output path and domain given as system properties, then
 * reads and compiles the subclasses it writes. The package swaps cbx for the lower-cased domain,
 * and each class extends its sample action. A nested action gets a file of its own whose name
 * holds a '$'.
 */
package com.core.cbx.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** Runs the program on the sample actions under com.core.cbx.sample.action and compiles what it writes. */
class CustomActionGeneratorTest {

    @Test
    void writesCompilableActionPerConcreteAction() throws Exception {
        String dir = "output/customAction/src/main/java/com/core/acme/sample/action/";
        System.setProperty("generator.outputPath", "output/customAction");
        System.setProperty("generator.domainId", "ACME");
        try {
            CustomActionGenerator.main(new String[0]);
        } finally {
            // Cleared in finally so that a failing run does not leave these properties set for
            // tests that run after it.
            System.clearProperty("generator.outputPath");
            System.clearProperty("generator.domainId");
        }

        String ship = new String(Files.readAllBytes(new File(dir + "ShipAction.java").toPath()), StandardCharsets.UTF_8);
        String approve = new String(Files.readAllBytes(new File(dir + "ApproveAction.java").toPath()), StandardCharsets.UTF_8);
        assertTrue(ship.startsWith("package com.core.acme.sample.action;"), ship);
        assertTrue(ship.contains("extends com.core.cbx.sample.action.ShipAction"), ship);
        assertTrue(ship.contains("protected void process(final ActionContext actionContext) throws ActionException, UncheckedIOException {"), ship);
        assertTrue(approve.contains("public void preprocess(final ActionContext actionContext) {"), approve);
        assertTrue(approve.contains("protected void postprocess(final ActionContext actionContext) {"), approve);
        // The nested ListAction is written to ShipAction$ListAction.java, yet its extends clause
        // uses the dotted source name ShipAction.ListAction.
        String nested = new String(Files.readAllBytes(new File(dir + "ShipAction$ListAction.java").toPath()), StandardCharsets.UTF_8);
        assertTrue(nested.contains("extends com.core.cbx.sample.action.ShipAction.ListAction {"), nested);

        new File("output/customAction/classes").mkdirs();
        // The test class path is passed on so the compiler can resolve the sample base classes and
        // types such as ActionContext; a return code of 0 means all three files compiled.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "output/customAction/classes",
                "-cp", System.getProperty("java.class.path"), dir + "ShipAction.java", dir + "ApproveAction.java",
                dir + "ShipAction$ListAction.java");
        assertEquals(0, rc, "generated sources must compile");
    }
}
