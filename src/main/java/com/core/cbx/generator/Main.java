package com.core.cbx.generator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line entry point of the generator. It contains only one method main().
 */
public final class Main {
    private static final Log logger = LogFactory.getLog(Main.class);

    /**
     * The utility class's consturctor is set to be private to prevent it is instantiaed by outside.
     */
    private Main() {
    }

    /**
     * The main() method, enables you to run the whole generation process by command line.
     * 
     * @param args
     *            not used
     */
    public static void main(String[] args) {
        int status = 1;
        try {
            logger.info("Start Building ......");

            // Only the success path reports elapsed time; a failure is logged and exits with 1.
            final long begin = System.currentTimeMillis();
            final CNTGenerator generator = new CNTGenerator();
            generator.execute();

            long end = System.currentTimeMillis();
            logger.info("Build Succeed! Total Cost: " + (end - begin) + "MS");
            status = 0;

        } catch (Exception e) {
            logger.error("Fail to generate with error occur", e);
        } finally {
            System.exit(status);
        }
    }
}
