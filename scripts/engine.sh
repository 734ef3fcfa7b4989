#!/usr/bin/env bash
# Installs (Debian) and starts the outside programs the plug-in talks to, on this machine only:
# the Docker engine on a unix socket, the image registry on 127.0.0.1:5000 (and one that asks for the
# account i4 / secret on 127.0.0.1:5001), and a base image "busybox:latest" made from Debian's busybox-static. Prints the DOCKER_HOST to use.
# Usage: source scripts/engine.sh   (or: bash scripts/engine.sh; then export DOCKER_HOST=unix://$STATE/docker.sock)
set -e
STATE=${DOCKER_STATE_DIR:-/tmp/docker-plugin-engine}
mkdir -p "$STATE"
need=()
command -v dockerd >/dev/null || need+=(docker.io)
command -v docker-registry >/dev/null || need+=(docker-registry)
command -v docker-compose >/dev/null || need+=(docker-compose)
command -v podman >/dev/null || need+=(podman)
[ -x /bin/busybox ] || need+=(busybox-static)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
DOCKERD=/usr/sbin/dockerd
DOCKER=/usr/bin/docker
SOCK=$STATE/docker.sock
export DOCKER_HOST=unix://$SOCK
if ! $DOCKER version >/dev/null 2>&1; then
  rm -f "$SOCK" "$STATE/docker.pid"
  nohup $DOCKERD --data-root "$STATE/data" --exec-root "$STATE/exec" -H "$DOCKER_HOST" --pidfile "$STATE/docker.pid" \
    --iptables=false --storage-driver=vfs >"$STATE/dockerd.log" 2>&1 &
  for i in $(seq 1 60); do $DOCKER version >/dev/null 2>&1 && break; sleep 1; done
fi
$DOCKER version >/dev/null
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
if ! $DOCKER image inspect busybox:latest >/dev/null 2>&1; then
  ROOTFS=$(mktemp -d)
  mkdir -p "$ROOTFS/bin" "$ROOTFS/tmp" "$ROOTFS/etc"
  cp /bin/busybox "$ROOTFS/bin/busybox"
  for app in $("$ROOTFS/bin/busybox" --list); do [ "$app" = busybox ] || ln -sf busybox "$ROOTFS/bin/$app"; done
  echo 'root:x:0:0:root:/root:/bin/sh' >"$ROOTFS/etc/passwd"
  tar -C "$ROOTFS" -c . | $DOCKER import -c 'CMD ["sh"]' - busybox:latest >/dev/null
  rm -rf "$ROOTFS"
fi
echo "DOCKER_HOST=$DOCKER_HOST"
