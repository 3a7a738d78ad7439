#!/bin/sh
# Stand-in for startdebug.cmd, the outside script that mvx.os.wm.DebugActivator starts for a
# session of the socket console (6060) once a debug subsystem is up:
#
#   startdebug.cmd -console <addr> <port> <debug port> "<source path>"
#
# It attaches the JDK's jdb to the JDWP agent of the debug subsystem (<addr>:<debug port>) with
# that source path; the console session is jdb's input and output. jdb is taken from PATH, else
# from $JAVA_HOME/bin. The back end finds this script on its PATH (put stubs/ on it).

if [ "$1" != "-console" ] || [ $# -lt 5 ]; then
    echo "usage: startdebug.cmd -console <addr> <port> <debug port> <source path>" >&2
    exit 1
fi
# DebugActivator puts the source path in quotes, which no shell takes off on the way here.
src=$(printf '%s' "$5" | sed 's/^"//; s/"$//')
jdb=$(command -v jdb || echo "$JAVA_HOME/bin/jdb")
exec "$jdb" -sourcepath "$src" -attach "$2:$4"
