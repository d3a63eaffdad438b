#!/usr/bin/env bash
# Starts or stops the backend stand-in (stubs/server: it stands in for the app's servers).
#   bash stubs/server.sh start   builds it if needed, makes its certificate and the app's trust
#                                store if missing, starts it detached and waits for ports 443 and 80
#   bash stubs/server.sh stop
# Paths are relative to the project root; output goes to target/stubs/server.log.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/stubs
pid_file=$dir/server.pid
jar=stubs/server/target/stand-in-server-1.jar

running() { [ -f "$pid_file" ] && kill -0 "$(cat "$pid_file")" 2>/dev/null; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# a stand-in left running without its pid file (e.g. after mvn clean): the one listening on 443
orphan() {
    local pid
    pid=$(ss -Hltnp 'sport = :443' 2>/dev/null | grep -o 'pid=[0-9]*' | head -1 | cut -d= -f2)
    [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -q 'stubs.StandInServer' && echo "$pid"
}
stop() {
    local pid=""
    if running; then pid=$(cat "$pid_file"); else pid=$(orphan || true); fi
    if [ -n "$pid" ]; then
        kill "$pid"
        for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$pid_file"
}

case "${1:-}" in
start)
    if running && [ -f $dir/truststore.jks ]; then
        echo "stand-in server already running (pid $(cat "$pid_file"))"
        exit 0
    fi
    stop
    if [ ! -f $jar ] || [ -n "$(find stubs/server/pom.xml stubs/server/src -newer $jar)" ]; then
        mvn -q -f stubs/server/pom.xml package
    fi
    mkdir -p $dir
    if [ ! -f $dir/server.p12 ] || [ ! -f $dir/truststore.jks ]; then
        rm -f $dir/server.p12 $dir/truststore.jks
        san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)ip:127.0.0.1
        keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=api.example" -ext "SAN=$san" -keystore $dir/server.p12 -storetype PKCS12 \
            -storepass changeit -keypass changeit
        keytool -exportcert -alias standin -keystore $dir/server.p12 -storetype PKCS12 \
            -storepass changeit -rfc -file $dir/server.crt
        keytool -importcert -noprompt -alias standin -file $dir/server.crt \
            -keystore $dir/truststore.jks -storetype JKS -storepass changeit
    fi
    setsid nohup java -Djava.awt.headless=true -cp "stubs/server/target/classes:stubs/server/target/lib/*" \
        stubs.StandInServer $dir/server.p12 > $dir/server.log 2>&1 < /dev/null &
    echo $! > "$pid_file"
    for _ in $(seq 150); do
        if answers 443 && answers 80; then
            echo "stand-in server started (pid $(cat "$pid_file")), log: $dir/server.log"
            exit 0
        fi
        running || { cat $dir/server.log; echo "stand-in server failed to start" >&2; exit 1; }
        sleep 0.2
    done
    echo "stand-in server did not answer on 443 and 80 in 30 s, see $dir/server.log" >&2
    exit 1
    ;;
stop)
    stop
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
