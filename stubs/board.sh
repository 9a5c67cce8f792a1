#!/bin/sh
# Stand-in for the central unit's board devices on a PC (not a driver: plain files).
# Run as root before the central unit starts:
#   /dev/backupram  the battery-backed RAM: a 512 KiB file of zeros, made when it is missing
#                   (logs then stand as 256-byte records from offset 100000: strings /dev/backupram)
#   /dev/iocmd      the LED/buzzer/command device: a FIFO, held open by a background process so
#                   that the central's writes never block and `printf 3PR > /dev/iocmd` reaches it
#   /data/logs, /temp  the board's directories: log files saved on 3PL or a rollover; servus uploads
#                   (/temp/servus<address>.ini, sent on 3PS, progress in /temp/servus.log)
# /proc/driver/iocmd (mac, serial number, type) stays absent; the central logs that it can't read it.
set -e
if [ ! -e /dev/backupram ]; then
	dd if=/dev/zero of=/dev/backupram bs=1024 count=512 2>/dev/null
fi
mkdir -p /data/logs /temp
if [ ! -p /dev/iocmd ]; then
	rm -f /dev/iocmd
	mkfifo /dev/iocmd
fi
if ! { [ -f /run/board-iocmd.pid ] && kill -0 "$(cat /run/board-iocmd.pid)" 2>/dev/null; }; then
	nohup sleep infinity 3<>/dev/iocmd >/dev/null 2>&1 &
	echo $! > /run/board-iocmd.pid
fi
