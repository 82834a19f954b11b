/*
 * Entry point. It parses the arguments, prints usage and exits 1 on a parse error or 0 on a help
 * request, and otherwise runs one device configuration, exiting 0 only when that run reports
 * success.
 */
package biz.brarorex.pcng;

import biz.brarorex.pcng.application.ApplicationErrorCode;
import biz.brarorex.pcng.application.ApplicationException;
import biz.brarorex.pcng.application.ApplicationLogger;

import org.apache.commons.cli.ParseException;

public class SharpConfigurationTool {
    public static void main(String[] args) {
        CommandLineHandler commandLineHandler = new CommandLineHandler();
        try {
            commandLineHandler.parseCommandLine(args);
        } catch (ParseException e) {
            commandLineHandler.printUsage( e.getMessage() );
            System.exit(1);
            return;
        }
        // Reached only after a successful parse. A help request returns from parsing before the
        // positional values are checked, so this branch never needs them.
        if( commandLineHandler.isHelpRequested() ) {
            commandLineHandler.printUsage(null);
            System.exit(0);
            return;
        }
        ApplicationLogger applicationLogger = new ApplicationLogger();
        DeviceConfigurator deviceCfg = new DeviceConfigurator(commandLineHandler, applicationLogger);
        boolean success = false;
        try {
            success = deviceCfg.configureDevice();
        } catch (Exception e) {
            applicationLogger.error(new ApplicationException(ApplicationErrorCode.UNKNOWN_ERROR, e));
        }
        System.exit(success ? 0 : 1);
    }
}
