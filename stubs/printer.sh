#!/bin/sh
# Stand-in for the Brother HL-L2400DW printer, a device that is not here: Debian's ippeveprinter
# (an IPP Everywhere printer) behind CUPS, advertised by Avahi as the network printer that lpinfo -v lists.
#   stubs/printer.sh          start CUPS and the printer; the program creates the queue itself (PrinterService.createPrinter)
#   stubs/printer.sh QUEUE    also create a ready CUPS queue named QUEUE for it
# Needs root and the packages cups cups-client cups-bsd cups-ipp-utils avahi-daemon dbus sudo.
set -e
SPOOL=/tmp/ippeveprinter-spool
mkdir -p "$SPOOL" /etc/avahi/services
cat > /etc/avahi/services/ioprint-printer.service <<'XML'
<?xml version="1.0" standalone='no'?>
<!DOCTYPE service-group SYSTEM "avahi-service.dtd">
<service-group>
  <name>Brother HL-L2400DW</name>
  <service>
    <type>_ipp._tcp</type>
    <port>8631</port>
    <txt-record>rp=ipp/print</txt-record>
    <txt-record>ty=Brother HL-L2400DW</txt-record>
    <txt-record>pdl=application/pdf,image/pwg-raster,image/urf</txt-record>
  </service>
</service-group>
XML
service dbus start >/dev/null 2>&1 || true
pgrep avahi-daemon >/dev/null || avahi-daemon -D
avahi-daemon --reload 2>/dev/null || true
service cups start >/dev/null
if ! pgrep ippeveprinter >/dev/null; then
  ippeveprinter -2 -r off -M Brother -m HL-L2400DW -p 8631 -d "$SPOOL" -k -f application/pdf,image/pwg-raster,image/urf "Brother HL-L2400DW" >/tmp/ippeveprinter.log 2>&1 &
  sleep 2
fi
if [ -n "$1" ]; then
  lpadmin -p "$1" -E -v ipp://localhost:8631/ipp/print -m everywhere
fi
