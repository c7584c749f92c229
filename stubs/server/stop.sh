#!/bin/sh
# Stops the Parse server and PostgreSQL that start.sh started.
exec "$(dirname "$0")/start.sh" --stop
