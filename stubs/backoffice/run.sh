#!/usr/bin/env bash
# Starts the broker (if it is down) and the back-office stand-in with a data file, by default the
# sample: bash stubs/backoffice/run.sh [data.json]. Stop it with "quit" or Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/../.."
data=$(realpath "${1:-stubs/backoffice/sample-data.json}")
bash stubs/backoffice/broker.sh
exec mvn -q test-compile exec:java@backoffice -Dbackoffice.data="$data"
