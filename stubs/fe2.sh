#!/bin/sh
# Starts the FE2 stand-in (stubs/java/fe2/FE2StandIn.java) from the program's jar; run without arguments for its commands.
# It trusts the stand-in broker's CA (stubs/mqtt/alamosrabbitmqca.cer) for ssl:// servers.
DIR="$(dirname "$0")"
TRUST=/tmp/fe2-standin-trust.p12
rm -f "$TRUST"
keytool -importcert -noprompt -alias ca -file "$DIR/mqtt/alamosrabbitmqca.cer" -keystore "$TRUST" -storepass standin >/dev/null 2>&1 || exit 1
exec java -Djavax.net.ssl.trustStore="$TRUST" -Djavax.net.ssl.trustStorePassword=standin -cp "$DIR/../target/ioespa.jar" -Dloader.main=fe2.FE2StandIn org.springframework.boot.loader.PropertiesLauncher "$@"
