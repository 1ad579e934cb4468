#!/bin/bash
# Starts (installing what is missing) or stops what the jobs and tests need: Cassandra 3.11 on 127.0.0.1:9160
# with src/main/resources/crocus-schema.cql loaded, and a RabbitMQ node (5672 user mquser).
# Usage: bash services/services.sh start|stop. State, logs and pid files under $CROCUS_SERVICES_DIR.
set -euo pipefail
cd "$(dirname "$0")/.."
export PATH=$PATH:/usr/sbin
mkdir -p -m 755 "${CROCUS_SERVICES_DIR:-/tmp/crocus-services}"
S=$(cd "${CROCUS_SERVICES_DIR:-/tmp/crocus-services}" && pwd)
NODES="crocusa:5672:mquser"

up() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start_cassandra() {
    mvn -q -B -f services/cassandra/pom.xml dependency:build-classpath -Dmdep.outputFile="$S/cassandra.cp" >/dev/null
    local cp pid
    cp=$(cat "$S/cassandra.cp")
    if ! up 9160; then
        echo "Starting Cassandra, log $S/cassandra.log"
        setsid java -Xms256m -Xmx256m -Xss512k -XX:+UseG1GC --add-exports=java.base/sun.nio.ch=ALL-UNNAMED \
            --add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED \
            --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
            --add-opens=java.base/java.util.concurrent=ALL-UNNAMED \
            --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/java.math=ALL-UNNAMED \
            -Djava.net.preferIPv4Stack=true -Dcassandra.config="file://$PWD/services/cassandra/cassandra.yaml" \
            -Dlogback.configurationFile="$PWD/services/cassandra/logback.xml" -Dcassandra.storagedir="$S/cassandra" \
            -Dcassandra-foreground=yes -cp "$cp" org.apache.cassandra.service.CassandraDaemon \
            >"$S/cassandra.log" 2>&1 </dev/null &
        pid=$!
        echo $pid >"$S/cassandra.pid"
        for _ in $(seq 180); do
            up 9160 && break
            kill -0 $pid 2>/dev/null || break
            sleep 1
        done
        if ! up 9160; then
            tail -20 "$S/cassandra.log"
            echo "Cassandra did not start" >&2
            exit 1
        fi
    fi
    java -cp "$cp" services/LoadSchema.java src/main/resources/crocus-schema.cql
}

start_rabbitmq() {
    if ! [ -x /usr/sbin/rabbitmqctl ]; then
        echo "Installing rabbitmq-server"
        export DEBIAN_FRONTEND=noninteractive
        apt-get update -qq
        apt-get install -y -qq rabbitmq-server >/dev/null
        # The package's own node may have been started on 5672 by the install: stop it.
        invoke-rc.d rabbitmq-server stop >/dev/null 2>&1 || true
    fi
    local name port user node dir
    for x in $NODES; do
        IFS=: read -r name port user <<<"$x"
        node=$name@localhost
        dir=$S/rabbitmq/$name
        if ! up "$port"; then
            echo "Starting RabbitMQ node $node on $port, logs $dir/log"
            mkdir -p "$dir"
            rm -f "$dir/mnesia/$node.pid"
            echo "listeners.tcp.1 = 127.0.0.1:$port" >"$dir/rabbitmq.conf"
            if [ "$(id -u)" = 0 ]; then
                chown -R rabbitmq:rabbitmq "$S/rabbitmq"
            fi
            RABBITMQ_NODENAME=$node RABBITMQ_MNESIA_BASE=$dir/mnesia RABBITMQ_LOG_BASE=$dir/log \
                RABBITMQ_CONFIG_FILE=$dir/rabbitmq.conf RABBITMQ_DIST_PORT=$((port + 20000)) \
                rabbitmq-server -detached </dev/null
        fi
        # Waits for the pid file the node writes, then for the broker to run (await_startup can come too early).
        rabbitmqctl -q -n "$node" wait --timeout 120 "$dir/mnesia/$node.pid"
        rabbitmqctl -q -n "$node" add_vhost crocusvhost
        rabbitmqctl -q -n "$node" add_user "$user" CHANGE_ME 2>/dev/null \
            || rabbitmqctl -q -n "$node" change_password "$user" CHANGE_ME
        rabbitmqctl -q -n "$node" set_permissions -p crocusvhost "$user" ".*" ".*" ".*"
    done
}

stop() {
    for x in $NODES; do
        rabbitmqctl -q -n "${x%%:*}@localhost" stop >/dev/null 2>&1 || true
    done
    if [ -f "$S/cassandra.pid" ]; then
        local pid
        pid=$(cat "$S/cassandra.pid")
        kill "$pid" 2>/dev/null || true
        for _ in $(seq 60); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 1
        done
        rm -f "$S/cassandra.pid"
    fi
}

case "${1:-}" in
    start) start_cassandra; start_rabbitmq; echo "Services ready: Cassandra 9160, RabbitMQ 5672" ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
