#!/bin/sh
# Starts the FE2 stand-in (stubs/java/fe2/FE2StandIn.java) from the program's jar; run without arguments for its commands.
exec java -cp "$(dirname "$0")/../target/ioespa.jar" -Dloader.main=fe2.FE2StandIn org.springframework.boot.loader.PropertiesLauncher "$@"
