#!/usr/bin/env python3
"""A stand-in for the Docker engine, for machines where none runs; not part of the library.

Run as `stubs/docker-engine.py COMMAND...`: it answers, over plain HTTP on a free loopback port,
the Docker Engine API calls that Testcontainers makes, exports DOCKER_HOST and the Testcontainers
settings for it, runs COMMAND, and on exit stops every server that it started.

No image is pulled and nothing is isolated. A "container" is a real database server from Debian's
packages, listening on 127.0.0.1 on a free port, set up from the container's environment as the
image's entrypoint does:
- postgres:*        Debian's PostgreSQL (apt package postgresql), run as the postgres OS user;
- mariadb:*, mysql:* Debian's MariaDB (apt package mariadb-server). No MySQL server is packaged
                    for these machines, so the mysql image is served by MariaDB too.
Any other image (SQL Server among them) is answered "not found", as an image that can't be pulled.
"""
import glob
import json
import os
import pwd
import re
import shutil
import signal
import socket
import struct
import subprocess
import sys
import tempfile
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

ROOT = tempfile.mkdtemp(prefix="docker-engine-")
PORTS = {"postgres": 5432, "mariadb": 3306, "mysql": 3306}
CONTAINERS = {}
IMAGES = {}  # image id -> name, so that an image is found by its id too
LOCK = threading.Lock()


def free_port():
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        return s.getsockname()[1]


def image_kind(image):
    """The repository name of a served image, or None."""
    repo = image.split("@")[0].rsplit(":", 1)[0] if ":" in image.rsplit("/", 1)[-1] else image
    repo = re.sub(r"^(docker\.io/)?(library/)?", "", repo)
    return repo if repo in PORTS else None


def as_user(name):
    entry = pwd.getpwnam(name)

    def drop():
        os.setgid(entry.pw_gid)
        os.setuid(entry.pw_uid)
    return drop


class Container:
    def __init__(self, body, name):
        self.id = uuid.uuid4().hex + uuid.uuid4().hex
        self.name = name or "c" + self.id[:12]
        self.body = body
        self.image = body["Image"]
        self.kind = image_kind(self.image)
        self.env = dict(e.split("=", 1) for e in body.get("Env") or [])
        self.created = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())
        self.port = None
        self.running = False
        self.exit_code = 0
        self.server = None
        self.log = []  # (stream, bytes): 1 stdout, 2 stderr
        self.changed = threading.Condition()
        self.data = os.path.join(ROOT, self.id[:12])

    # --- output ---------------------------------------------------------------------------
    def pump(self, pipe, stream):
        for chunk in iter(lambda: pipe.readline(), b""):
            with self.changed:
                self.log.append((stream, chunk))
                self.changed.notify_all()

    def spawn(self, args, user):
        proc = subprocess.Popen(args, stdout=subprocess.PIPE, stderr=subprocess.PIPE,
                                preexec_fn=as_user(user), cwd=self.data)
        for pipe, stream in ((proc.stdout, 1), (proc.stderr, 2)):
            threading.Thread(target=self.pump, args=(pipe, stream), daemon=True).start()
        return proc

    def run(self, args, user, stdin=None):
        proc = subprocess.run(args, input=stdin, capture_output=True, preexec_fn=as_user(user),
                              cwd=self.data)
        with self.changed:
            self.log += [(1, proc.stdout), (2, proc.stderr)]
            self.changed.notify_all()
        if proc.returncode:
            raise RuntimeError(f"{args[0]} exited {proc.returncode}")

    def wait_for(self, proc, ready):
        """Waits until `ready` answers, or the process ends."""
        while proc.poll() is None:
            if ready():
                return
            time.sleep(0.2)
        raise RuntimeError("the server exited while starting")

    def set_changed(self, **values):
        with self.changed:
            self.__dict__.update(values)
            self.changed.notify_all()

    # --- life cycle -----------------------------------------------------------------------
    def start(self):
        if self.running:
            return
        if self.port is None:
            self.port = free_port()
        first = not os.path.isdir(self.data)
        os.makedirs(self.data, exist_ok=True)
        self.set_changed(running=True)
        threading.Thread(target=self.entrypoint, args=(first,), daemon=True).start()

    def entrypoint(self, first):
        try:
            (self.postgres if self.kind == "postgres" else self.mariadb)(first)
            code = self.server.wait()
        except Exception as e:  # the entrypoint failed: the container exits, as a real one would
            with self.changed:
                self.log.append((2, f"docker-engine stand-in: {e}\n".encode()))
            code = 1
        if self.running:
            self.set_changed(running=False, exit_code=code)

    def postgres(self, first):
        binary = sorted(glob.glob("/usr/lib/postgresql/*/bin"))[-1]
        user = self.env.get("POSTGRES_USER", "postgres")
        database = self.env.get("POSTGRES_DB", user)
        pgdata = os.path.join(self.data, "pgdata")
        shutil.chown(self.data, "postgres")
        server = [f"{binary}/postgres", "-D", pgdata, "-k", self.data, "-p", str(self.port)]
        if first:
            pwfile = os.path.join(self.data, "pwfile")
            with open(pwfile, "w") as f:
                f.write(self.env.get("POSTGRES_PASSWORD", "") + "\n")
            shutil.chown(pwfile, "postgres")
            self.run([f"{binary}/initdb", "-D", pgdata, "-U", user, f"--pwfile={pwfile}",
                      "--auth-local=trust", "--auth-host=scram-sha-256"], "postgres")
            os.remove(pwfile)
            with open(os.path.join(pgdata, "pg_hba.conf"), "a") as f:
                f.write("host all all all scram-sha-256\n")
            # set-up server: no TCP, as the image's entrypoint does
            self.server = self.spawn(server + ["-c", "listen_addresses="], "postgres")
            psql = [f"{binary}/psql", "-h", self.data, "-p", str(self.port), "-U", user,
                    "-v", "ON_ERROR_STOP=1", "-d"]
            self.wait_for(self.server, lambda: subprocess.run(
                [f"{binary}/pg_isready", "-q", "-h", self.data, "-p", str(self.port)]).returncode == 0)
            if database != "postgres":
                self.run(psql + ["postgres", "-c", f'CREATE DATABASE "{database}"'], "postgres")
            self.server.send_signal(signal.SIGINT)
            self.server.wait()
        self.server = self.spawn(server + ["-c", "listen_addresses=127.0.0.1"], "postgres")

    def mariadb(self, first):
        socket_path = os.path.join(self.data, "mysqld.sock")
        datadir = os.path.join(self.data, "db")
        shutil.chown(self.data, "mysql")
        server = ["mariadbd", "--no-defaults", f"--datadir={datadir}", f"--socket={socket_path}",
                  f"--pid-file={self.data}/mysqld.pid", "--skip-name-resolve", "--skip-log-bin"]
        env = lambda key: self.env.get("MARIADB_" + key, self.env.get("MYSQL_" + key, ""))
        if first:
            self.run(["mariadb-install-db", "--no-defaults", f"--datadir={datadir}",
                      "--auth-root-authentication-method=normal", "--skip-test-db"], "mysql")
            self.server = self.spawn(server + ["--skip-networking"], "mysql")
            client = ["mariadb", "--no-defaults", f"--socket={socket_path}", "-uroot"]
            self.wait_for(self.server, lambda: subprocess.run(
                client + ["-e", "SELECT 1"], capture_output=True).returncode == 0)
            quote = lambda value: "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'"
            root_password, database, user = env("ROOT_PASSWORD"), env("DATABASE"), env("USER")
            # as the image does: root only at localhost and '%', no anonymous users
            sql = ["DELETE FROM mysql.global_priv WHERE User = '' OR (User = 'root' AND Host <> 'localhost')",
                   "FLUSH PRIVILEGES",
                   f"CREATE USER 'root'@'%' IDENTIFIED BY {quote(root_password)}",
                   "GRANT ALL ON *.* TO 'root'@'%' WITH GRANT OPTION",
                   f"ALTER USER 'root'@'localhost' IDENTIFIED BY {quote(root_password)}"]
            if database:
                sql.append(f"CREATE DATABASE IF NOT EXISTS `{database}`")
            if user and user != "root":
                sql.append(f"CREATE USER {quote(user)}@'%' IDENTIFIED BY {quote(env('PASSWORD'))}")
                if database:
                    sql.append(f"GRANT ALL ON `{database}`.* TO {quote(user)}@'%'")
            sql.append("FLUSH PRIVILEGES")
            self.run(client, "root", stdin=(";\n".join(sql) + ";\n").encode())
            self.server.send_signal(signal.SIGTERM)
            self.server.wait()
        self.server = self.spawn(server + ["--bind-address=127.0.0.1", f"--port={self.port}"], "mysql")

    def stop(self, sig=None):
        self.set_changed(running=False)
        if self.server and self.server.poll() is None:
            # the postgres image stops with SIGINT (fast shutdown), which doesn't wait for clients
            self.server.send_signal(sig or (signal.SIGINT if self.kind == "postgres" else signal.SIGTERM))
            try:
                self.server.wait(30)
            except subprocess.TimeoutExpired:
                self.server.kill()
            self.exit_code = self.server.returncode

    def remove(self):
        self.stop()
        shutil.rmtree(self.data, ignore_errors=True)

    # --- API views ------------------------------------------------------------------------
    def ports(self):
        exposed = list(self.body.get("ExposedPorts") or {}) or [f"{PORTS[self.kind]}/tcp"]
        return {p: [{"HostIp": "0.0.0.0", "HostPort": str(self.port)}]
                if self.running and p == f"{PORTS[self.kind]}/tcp" else None for p in exposed}

    def status(self):
        return "running" if self.running else ("exited" if self.port else "created")

    def inspect(self):
        return {"Id": self.id, "Name": "/" + self.name, "Created": self.created, "Image": image_id(self.image),
                "State": {"Status": self.status(), "Running": self.running, "Paused": False, "Restarting": False,
                          "OOMKilled": False, "Dead": False, "ExitCode": self.exit_code,
                          "Pid": self.server.pid if self.running and self.server else 0},
                "Config": {"Image": self.image, "Env": self.body.get("Env") or [], "Cmd": self.body.get("Cmd"),
                           "Labels": self.body.get("Labels") or {}, "Hostname": self.id[:12],
                           "ExposedPorts": self.body.get("ExposedPorts") or {}},
                "HostConfig": self.body.get("HostConfig") or {}, "Mounts": [],
                "NetworkSettings": {"Ports": self.ports(), "IPAddress": "127.0.0.1", "Gateway": "127.0.0.1",
                                    "Networks": {"bridge": {"IPAddress": "127.0.0.1", "Gateway": "127.0.0.1"}}}}

    def summary(self):
        ports = [{"IP": "0.0.0.0", "PrivatePort": int(p.split("/")[0]), "PublicPort": self.port, "Type": "tcp"}
                 for p, bound in self.ports().items() if bound]
        return {"Id": self.id, "Names": ["/" + self.name], "Image": self.image, "ImageID": image_id(self.image),
                "Command": " ".join(self.body.get("Cmd") or []), "Created": 0, "Ports": ports,
                "Labels": self.body.get("Labels") or {}, "State": self.status(),
                "Status": "Up" if self.running else "Exited"}


def image_id(image):
    digest = "sha256:" + uuid.uuid5(uuid.NAMESPACE_URL, image).hex * 2
    IMAGES[digest] = image
    return digest


def matches(container, filters):
    labels = container.body.get("Labels") or {}
    for label in filters.get("label", []):
        key, _, value = label.partition("=")
        if key not in labels or (value and labels[key] != value):
            return False
    return not filters.get("status") or container.status() in filters["status"]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("DOCKER_ENGINE_VERBOSE"):
            sys.stderr.write("docker-engine: " + fmt % args + "\n")

    def reply(self, code, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def missing(self, what):
        self.reply(404, {"message": f"No such {what}"})

    def handle_any(self):
        url = urlparse(self.path)
        path = re.sub(r"^/v[0-9.]+", "", unquote(url.path))
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if self.headers.get("Transfer-Encoding") == "chunked":
            while (size := int(self.rfile.readline().split(b";")[0], 16)):
                raw += self.rfile.read(size)
                self.rfile.readline()
            self.rfile.readline()
        route = f"{self.command} {path}"
        if route == "GET /_ping":
            self.send_response(200)
            self.send_header("Content-Length", "2")
            self.send_header("Api-Version", "1.43")
            self.end_headers()
            return self.wfile.write(b"OK")
        if route == "GET /version":
            return self.reply(200, {"Version": "24.0.0-stand-in", "ApiVersion": "1.43", "MinAPIVersion": "1.12",
                                    "Os": "linux", "Arch": "amd64", "KernelVersion": os.uname().release})
        if route == "GET /info":
            return self.reply(200, {"ID": "stand-in", "Name": socket.gethostname(), "ServerVersion": "24.0.0-stand-in",
                                    "OperatingSystem": "docker-engine stand-in (Debian database servers)",
                                    "OSType": "linux", "Architecture": os.uname().machine, "NCPU": os.cpu_count(),
                                    "MemTotal": os.sysconf("SC_PAGE_SIZE") * os.sysconf("SC_PHYS_PAGES"),
                                    "Containers": len(CONTAINERS), "Images": 0, "Driver": "none", "Labels": []})
        if route == "GET /images/json":
            return self.reply(200, [])
        if m := re.fullmatch(r"GET /images/(.+)/json", route):
            image = IMAGES.get(m[1], m[1])
            if not image_kind(image):
                return self.missing("image: " + m[1])
            return self.reply(200, {"Id": image_id(image), "RepoTags": [image], "Os": "linux",
                                    "Architecture": "amd64", "Size": 0, "Config": {"Env": [], "Cmd": []}})
        if route == "POST /images/create":
            image = query.get("fromImage", "") + (":" + query["tag"] if query.get("tag") else "")
            if not image_kind(image):
                return self.reply(404, {"message": f"pull access denied for {image}: the stand-in can't serve it"})
            return self.reply(200, {"status": f"Status: Image is up to date for {image}"})
        if route == "POST /containers/create":
            body = json.loads(raw or b"{}")
            if not image_kind(body.get("Image", "")):
                return self.missing("image: " + body.get("Image", ""))
            container = Container(body, query.get("name"))
            with LOCK:
                CONTAINERS[container.id] = container
            return self.reply(201, {"Id": container.id, "Warnings": []})
        if re.fullmatch(r"POST /(networks|volumes|images)/prune", route):  # nothing of these is kept
            return self.reply(200, {"SpaceReclaimed": 0})
        if route == "GET /containers/json":
            filters = json.loads(query.get("filters") or "{}")
            found = [c.summary() for c in list(CONTAINERS.values())
                     if (query.get("all") in ("1", "true") or c.running or filters.get("status")) and matches(c, filters)]
            return self.reply(200, found[:int(query["limit"])] if int(query.get("limit", 0)) > 0 else found)
        m = re.fullmatch(r"(\w+) /containers/([^/]+)(/.*)?", route)
        if not m:
            return self.reply(404, {"message": f"the stand-in does not serve {route}"})
        container = CONTAINERS.get(m[2]) or next((c for c in CONTAINERS.values()
                                                  if c.id.startswith(m[2]) or c.name == m[2]), None)
        if container is None:
            return self.missing("container: " + m[2])
        action = f"{m[1]} {m[3] or ''}"
        if action == "GET /json":
            return self.reply(200, container.inspect())
        if action == "POST /start":
            container.start()
            return self.reply(204)
        if action in ("POST /stop", "POST /kill"):
            container.stop(signal.SIGKILL if action == "POST /kill" else None)
            return self.reply(204)
        if action == "DELETE ":
            container.remove()
            with LOCK:
                CONTAINERS.pop(container.id, None)
            return self.reply(204)
        if action == "PUT /archive":
            return self.reply(200)
        if action == "GET /logs":
            return self.logs(container, query)
        return self.reply(404, {"message": f"the stand-in does not serve {route}"})

    def logs(self, container, query):
        """Sends the server's output in the multiplexed frame format, following it when asked."""
        wanted = {1: query.get("stdout") in ("1", "true"), 2: query.get("stderr") in ("1", "true")}
        follow = query.get("follow") in ("1", "true")
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.docker.multiplexed-stream")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        sent = 0
        try:
            while True:
                with container.changed:
                    if follow:
                        container.changed.wait_for(lambda: len(container.log) > sent or not container.running, 1)
                    entries, sent = container.log[sent:], len(container.log)
                    done = not follow or (not container.running and not entries)
                for stream, data in entries:
                    if wanted[stream] and data:
                        frame = struct.pack(">BxxxL", stream, len(data)) + data
                        self.wfile.write(b"%x\r\n%s\r\n" % (len(frame), frame))
                self.wfile.flush()
                if done:
                    break
            self.wfile.write(b"0\r\n\r\n")
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: stubs/docker-engine.py COMMAND...")
    os.chmod(ROOT, 0o755)
    server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    server.daemon_threads = True
    threading.Thread(target=server.serve_forever, daemon=True).start()
    env = dict(os.environ, DOCKER_HOST=f"tcp://127.0.0.1:{server.server_port}",
               TESTCONTAINERS_RYUK_DISABLED="true", TESTCONTAINERS_CHECKS_DISABLE="true")
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(143))
    try:
        code = subprocess.call(sys.argv[1:], env=env)
    finally:
        for container in list(CONTAINERS.values()):
            container.remove()
        shutil.rmtree(ROOT, ignore_errors=True)
    sys.exit(code)


if __name__ == "__main__":
    main()
