#!/usr/bin/env python3
"""Stand-in for an ESPA 4.4.4 alarm panel (the control equipment), a device that is not here.

Talks over the peer end of a socat line (see README): sends polls (address, ENQ), then one call
(SOH header STX data ETX BCC) with the given text, and prints the ACK or NAK it gets for each.
"""
import argparse
import os
import select
import time
import tty

SOH, STX, ETX, EOT, ENQ, ACK, NAK, US, RS = 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x15, 0x1F, 0x1E
NAMES = {ACK: "ACK", NAK: "NAK"}


def answer(fd):
    ready, _, _ = select.select([fd], [], [], 2)
    data = os.read(fd, 64) if ready else b""
    return " ".join(NAMES.get(b, hex(b)) for b in data) or "keine Antwort"


def main():
    parser = argparse.ArgumentParser(description="ESPA 4.4.4 alarm panel stand-in")
    parser.add_argument("text", help="text of the call")
    parser.add_argument("--line", default="/tmp/espa-peer", help="peer end of the socat line")
    parser.add_argument("--polls", type=int, default=2, help="polls before the call")
    parser.add_argument("--wrong-bcc", action="store_true", help="send the call with a wrong BCC")
    parser.add_argument("--encoding", default="utf-8")
    args = parser.parse_args()

    fd = os.open(args.line, os.O_RDWR | os.O_NOCTTY)
    tty.setraw(fd)
    for _ in range(args.polls):
        os.write(fd, b"1" + bytes([ENQ]))
        print("Abfrage:", answer(fd))
        time.sleep(1)

    body = b"1" + bytes([STX]) + b"1" + bytes([US]) + b"1" + bytes([RS]) + b"2" + bytes([US]) \
        + args.text.encode(args.encoding) + bytes([RS, ETX])
    bcc = 0
    for b in body:
        bcc ^= b
    if args.wrong_bcc:
        bcc ^= 0xFF
    os.write(fd, bytes([SOH]) + body + bytes([bcc]))
    print("Aufruf:", answer(fd))
    os.write(fd, bytes([EOT]))
    os.close(fd)


if __name__ == "__main__":
    main()
