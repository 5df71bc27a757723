#!/usr/bin/env python3
"""Stand-in for the radio module (a device), on a pseudo-terminal. Frames as ShareableHomeMaticIPTRXCommAdapter
documents: type (1 byte), payload length (2 bytes), payload.
Prints the terminal's path, answers the SGTIN request with the SGTIN, manufacturer code and device type given
on the command line, confirms configuration frames, and sends a route frame for each hex line typed on stdin.
Usage: radio_module.py SGTIN_HEX MANUFACTURER_CODE DEVICE_TYPE [LINK]  (LINK: a symbolic link made to the terminal)
(Java needs -Dgnu.io.rxtx.SerialPorts=<printed path> to open the terminal.)"""
import os, pty, select, sys, tty

sgtin, manufacturer_code, device_type = bytes.fromhex(sys.argv[1]), int(sys.argv[2], 0), int(sys.argv[3], 0)
master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
if len(sys.argv) > 4:
    if os.path.lexists(sys.argv[4]):
        os.remove(sys.argv[4])
    os.symlink(os.ttyname(slave), sys.argv[4])


def send(frame_type, payload):
    os.write(master, bytes([frame_type]) + len(payload).to_bytes(2, "big") + payload)


received = b""
while True:
    ready = select.select([master, sys.stdin], [], [])[0]
    if sys.stdin in ready:
        line = sys.stdin.readline()
        if not line:
            break
        send(0x83, bytes.fromhex(line.strip()))
    if master in ready:
        received += os.read(master, 4096)
        while len(received) >= 3 and len(received) >= 3 + int.from_bytes(received[1:3], "big"):
            end = 3 + int.from_bytes(received[1:3], "big")
            frame_type, payload, received = received[0], received[3:end], received[end:]
            print("received", hex(frame_type), payload.hex(), flush=True)
            if frame_type == 0x01:
                send(0x81, payload[:1] + manufacturer_code.to_bytes(2, "big") + device_type.to_bytes(2, "big") + sgtin)
            elif frame_type == 0x02:
                send(0x82, b"\x00")
