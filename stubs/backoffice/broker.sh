#!/usr/bin/env bash
# Makes sure RabbitMQ answers on 127.0.0.1:5672, for the back-office stand-in and the app:
# installs Debian's rabbitmq-server where it is missing and starts it detached when it is down.
set -euo pipefail

up() { (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; }

up && exit 0
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update
  apt-get install -y rabbitmq-server
fi
up || rabbitmq-server -detached
for _ in $(seq 90); do
  up && exit 0
  sleep 1
done
echo "RabbitMQ does not answer on 127.0.0.1:5672" >&2
exit 1
