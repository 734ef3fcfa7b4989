#!/usr/bin/env bash
# Installs (Debian) and starts the outside programs the plug-in talks to, on this machine only:
# the Docker engine on a unix socket, the image registry on 127.0.0.1:5000 (and one that asks for the
# account i4 / secret on 127.0.0.1:5001), and a base image "busybox:latest" made from Debian's busybox-static (and
# "busybox-ls:latest", the same with this machine's GNU ls);
# the same engine also on plain TCP (a socat relay, 127.0.0.1:$DOCKER_TCP_PORT) and on TLS with client certificates
# (127.0.0.1:$DOCKER_TLS_PORT, certificates folder $STATE/certs), and Podman's Docker API on $STATE/podman.sock
# with busybox:latest. Prints the DOCKER_HOST, DOCKER_TCP_HOST, DOCKER_TLS_HOST, DOCKER_TLS_CERTS and PODMAN_HOST to use.
# Usage: source scripts/engine.sh   (or: bash scripts/engine.sh; then export the printed settings)
set -e
STATE=${DOCKER_STATE_DIR:-/tmp/docker-plugin-engine}
mkdir -p "$STATE"
need=()
command -v dockerd >/dev/null || need+=(docker.io)
command -v docker-registry >/dev/null || need+=(docker-registry)
command -v docker-compose >/dev/null || need+=(docker-compose)
command -v podman >/dev/null || need+=(podman)
[ -x /bin/busybox ] || need+=(busybox-static)
command -v socat >/dev/null || need+=(socat)
command -v openssl >/dev/null || need+=(openssl)
command -v setfacl >/dev/null || need+=(acl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
DOCKERD=/usr/sbin/dockerd
DOCKER=/usr/bin/docker
SOCK=$STATE/docker.sock
export DOCKER_HOST=unix://$SOCK
export DOCKER_TCP_HOST=tcp://127.0.0.1:${DOCKER_TCP_PORT:-2375}
export DOCKER_TLS_HOST=https://127.0.0.1:${DOCKER_TLS_PORT:-2376}
export DOCKER_TLS_CERTS=$STATE/certs
export PODMAN_HOST=unix://$STATE/podman.sock
# where stubs/docker-machine (the stand-in of docker-machine) finds the machines it describes
export MACHINE_STORAGE_PATH=${MACHINE_STORAGE_PATH:-$STATE/machine}
mkdir -p "$MACHINE_STORAGE_PATH/machines"
CERTS=$DOCKER_TLS_CERTS
if [ ! -f "$CERTS/cert.pem" ]; then
  # a CA, the server's certificate for 127.0.0.1 / localhost and the client's: ca.pem, cert.pem, key.pem as Docker reads a folder
  mkdir -p "$CERTS"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=docker-plugin-ca -keyout "$CERTS/ca-key.pem" -out "$CERTS/ca.pem" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout "$CERTS/server-key.pem" -out "$CERTS/server.csr" 2>/dev/null
  openssl x509 -req -days 3650 -in "$CERTS/server.csr" -CA "$CERTS/ca.pem" -CAkey "$CERTS/ca-key.pem" -CAcreateserial \
    -extfile <(printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nextendedKeyUsage=serverAuth\n') -out "$CERTS/server-cert.pem" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj /CN=client -keyout "$CERTS/key.pem" -out "$CERTS/client.csr" 2>/dev/null
  openssl x509 -req -days 3650 -in "$CERTS/client.csr" -CA "$CERTS/ca.pem" -CAkey "$CERTS/ca-key.pem" -CAcreateserial \
    -extfile <(echo extendedKeyUsage=clientAuth) -out "$CERTS/cert.pem" 2>/dev/null
fi
TLS=(--tlsverify --tlscacert "$CERTS/ca.pem" --tlscert "$CERTS/cert.pem" --tlskey "$CERTS/key.pem" -H "tcp://${DOCKER_TLS_HOST#https://}")
if $DOCKER version >/dev/null 2>&1 && ! $DOCKER "${TLS[@]}" version >/dev/null 2>&1; then
  # started without the TLS listener (or with other certificates): stop it, it starts again below
  PID=$(cat "$STATE/docker.pid")
  kill "$PID"
  for i in $(seq 1 60); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
fi
if ! $DOCKER version >/dev/null 2>&1; then
  rm -f "$SOCK" "$STATE/docker.pid"
  nohup $DOCKERD --data-root "$STATE/data" --exec-root "$STATE/exec" -H "$DOCKER_HOST" --pidfile "$STATE/docker.pid" \
    -H "tcp://${DOCKER_TLS_HOST#https://}" --tlsverify --tlscacert "$CERTS/ca.pem" --tlscert "$CERTS/server-cert.pem" \
    --tlskey "$CERTS/server-key.pem" --iptables=false --storage-driver=vfs >"$STATE/dockerd.log" 2>&1 &
  for i in $(seq 1 60); do $DOCKER version >/dev/null 2>&1 && break; sleep 1; done
fi
$DOCKER version >/dev/null
$DOCKER "${TLS[@]}" version >/dev/null
if ! $DOCKER -H "$DOCKER_TCP_HOST" version >/dev/null 2>&1; then
  # dockerd's TLS settings hold for all its TCP listeners, so the plain one is a relay to the unix socket
  nohup socat "TCP-LISTEN:${DOCKER_TCP_HOST##*:},bind=127.0.0.1,reuseaddr,fork" "UNIX-CONNECT:$SOCK" >"$STATE/socat.log" 2>&1 &
  for i in $(seq 1 10); do $DOCKER -H "$DOCKER_TCP_HOST" version >/dev/null 2>&1 && break; sleep 1; done
fi
$DOCKER -H "$DOCKER_TCP_HOST" version >/dev/null
PSOCK=${PODMAN_HOST#unix://}
if ! curl -sf --unix-socket "$PSOCK" http://podman/_ping >/dev/null; then
  # vfs storage under $STATE; containers start here only with these ulimits
  printf '[storage]\ndriver = "vfs"\nrunroot = "%s"\ngraphroot = "%s"\n' "$STATE/podman-run" "$STATE/podman-data" >"$STATE/podman-storage.conf"
  printf '[containers]\ndefault_ulimits = ["nofile=1024:1024", "nproc=1024:1024"]\n' >"$STATE/podman-containers.conf"
  rm -f "$PSOCK"
  CONTAINERS_STORAGE_CONF=$STATE/podman-storage.conf CONTAINERS_CONF=$STATE/podman-containers.conf \
    nohup podman system service --time=0 "$PODMAN_HOST" >"$STATE/podman.log" 2>&1 &
  for i in $(seq 1 30); do curl -sf --unix-socket "$PSOCK" http://podman/_ping >/dev/null && break; sleep 1; done
fi
curl -sf --unix-socket "$PSOCK" http://podman/_ping >/dev/null
if ! curl -sf http://127.0.0.1:5000/v2/ >/dev/null; then
  mkdir -p "$STATE/registry"
  cat >"$STATE/registry.yml" <<YML
version: 0.1
storage:
  filesystem:
    rootdirectory: $STATE/registry
http:
  addr: 127.0.0.1:5000
YML
  nohup docker-registry serve "$STATE/registry.yml" >"$STATE/registry.log" 2>&1 &
  for i in $(seq 1 30); do curl -sf http://127.0.0.1:5000/v2/ >/dev/null && break; sleep 1; done
fi
if ! curl -s -o /dev/null http://127.0.0.1:5001/v2/; then
  mkdir -p "$STATE/registry-auth"
  # the account i4 with the password "secret" (bcrypt, as the registry's htpasswd check reads it)
  echo 'i4:$2b$10$LhelNKjMIp1DIGza8hjGKO6EajXCmaGyI4WgRDeaFk0OLXGhxIy0S' >"$STATE/registry-auth.htpasswd"
  cat >"$STATE/registry-auth.yml" <<YML
version: 0.1
storage:
  filesystem:
    rootdirectory: $STATE/registry-auth
http:
  addr: 127.0.0.1:5001
auth:
  htpasswd:
    realm: docker-plugin
    path: $STATE/registry-auth.htpasswd
YML
  nohup docker-registry serve "$STATE/registry-auth.yml" >"$STATE/registry-auth.log" 2>&1 &
  for i in $(seq 1 30); do curl -s -o /dev/null http://127.0.0.1:5001/v2/ && break; sleep 1; done
fi
if [ ! -f "$STATE/busybox.tar" ]; then
  ROOTFS=$(mktemp -d)
  mkdir -p "$ROOTFS/bin" "$ROOTFS/tmp" "$ROOTFS/etc"
  cp /bin/busybox "$ROOTFS/bin/busybox"
  for app in $("$ROOTFS/bin/busybox" --list); do [ "$app" = busybox ] || ln -sf busybox "$ROOTFS/bin/$app"; done
  echo 'root:x:0:0:root:/root:/bin/sh' >"$ROOTFS/etc/passwd"
  tar -C "$ROOTFS" -c . >"$STATE/busybox.tar"
  rm -rf "$ROOTFS"
fi
$DOCKER image inspect busybox:latest >/dev/null 2>&1 || $DOCKER import -c 'CMD ["sh"]' "$STATE/busybox.tar" busybox:latest >/dev/null
# busybox-ls:latest: busybox with this machine's GNU ls (and the libraries it loads) in place of busybox's, for the
# container file system of the Files tab (007 DockerFileSystem lists with GNU ls's options)
if ! $DOCKER image inspect busybox-ls:latest >/dev/null 2>&1; then
  ROOTFS=$(mktemp -d)
  tar -C "$ROOTFS" -xf "$STATE/busybox.tar"
  rm -f "$ROOTFS/bin/ls"
  cp /bin/ls "$ROOTFS/bin/ls"
  for lib in $(ldd /bin/ls | grep -o '/[^ ]*'); do mkdir -p "$ROOTFS$(dirname "$lib")"; cp -L "$lib" "$ROOTFS$lib"; done
  tar -C "$ROOTFS" -c . | $DOCKER import -c 'CMD ["sh"]' - busybox-ls:latest >/dev/null
  rm -rf "$ROOTFS"
fi
podman --url "$PODMAN_HOST" image exists busybox:latest ||
  podman --url "$PODMAN_HOST" import -c 'CMD ["sh"]' "$STATE/busybox.tar" busybox:latest >/dev/null
echo "DOCKER_HOST=$DOCKER_HOST"
echo "DOCKER_TCP_HOST=$DOCKER_TCP_HOST"
echo "DOCKER_TLS_HOST=$DOCKER_TLS_HOST"
echo "DOCKER_TLS_CERTS=$DOCKER_TLS_CERTS"
echo "PODMAN_HOST=$PODMAN_HOST"
echo "MACHINE_STORAGE_PATH=$MACHINE_STORAGE_PATH"
