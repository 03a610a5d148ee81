#!/usr/bin/env python3
# Stand-in for the SDK's config (mediation instructions), events and video-ads servers,
# for local runs and tests. Serves what its data files hold; keeps the tokens it hands out.
# Usage: python3 stubs/server/server.py [--port 8080] [--data DIR] [--max-age SECONDS] [--country US]
import argparse
import hashlib
import json
import os
import re
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

ARGS = None
LOCK = threading.Lock()
VIEWS = {}    # view token -> {"viewToken", "placementId", "ending"}
APP_ID = re.compile(r"[A-Za-z0-9._-]+")
ENDINGS = ("complete", "cancel", "error")


def load_placements():
    with open(os.path.join(ARGS.data, "placements.json"), "rb") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass  # we print our own line per request

    def log(self, body):
        parts = [self.command, self.path]
        for name in ("If-None-Match", "sessionToken"):
            if self.headers.get(name) is not None:
                parts.append("%s=%s" % (name, self.headers.get(name)))
        if body:
            parts.append("body=" + body.decode("utf-8", "replace"))
        print(" ".join(parts), flush=True)

    def send(self, status, obj=None, headers=None):
        data = b"" if obj is None else json.dumps(obj).encode("utf-8")
        self.send_response(status)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if obj is not None:
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if data:
            self.wfile.write(data)

    def error(self, status, message):
        self.send(status, {"message": message})

    def do_GET(self):
        self.handle_request(b"")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.handle_request(self.rfile.read(length) if length > 0 else b"")

    def handle_request(self, body):
        self.log(body)
        url = urlsplit(self.path)
        path, m = url.path, self.command
        if m == "GET" and path.startswith("/v1/instructions/"):
            return self.instructions(path[len("/v1/instructions/"):])
        if m == "POST" and path == "/v1/events":
            return self.add_event(body)
        if path.startswith("/public/v1/"):
            if not self.headers.get("sessionToken"):
                return self.error(401, "missing sessionToken")
            parts = path[len("/public/v1/"):].split("/")
            if m == "GET" and parts == ["placements"]:
                types = parse_qs(url.query).get("types", [])
                return self.send(200, [p for p in load_placements() if not types or p.get("type") in types])
            if m == "POST" and len(parts) == 3 and parts[0] == "placements" and parts[2] == "view":
                return self.create_view(unquote_plus(parts[1]))
            if m == "POST" and len(parts) == 3 and parts[0] == "views" and parts[2] in ENDINGS:
                return self.end_view(unquote_plus(parts[1]), parts[2])
        self.error(404, "not found")

    def instructions(self, app_id):
        if not APP_ID.fullmatch(app_id) or app_id in (".", ".."):
            return self.error(404, "unknown app id: %s" % app_id)
        try:
            with open(os.path.join(ARGS.data, "instructions", app_id + ".json"), "rb") as f:
                data = f.read()
        except FileNotFoundError:
            return self.error(404, "unknown app id: %s" % app_id)
        headers = {"ETag": '"%s"' % hashlib.md5(data).hexdigest(),
                   "Cache-Control": "max-age=%d" % ARGS.max_age, "X-Country": ARGS.country}
        if self.headers.get("If-None-Match") == headers["ETag"]:
            self.send_response(304)
            for k, v in headers.items():
                self.send_header(k, v)
            return self.end_headers()
        self.send_response(200)
        headers.update({"Content-Type": "application/json", "Content-Length": str(len(data))})
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def add_event(self, body):
        try:
            json.loads(body or b"null")
        except ValueError:
            return self.error(400, "body is not JSON")
        self.send(204)

    def create_view(self, placement_id):
        if not any(p.get("id") == placement_id for p in load_placements()):
            return self.error(404, "unknown placement: %s" % placement_id)
        token = str(uuid.uuid4())
        with LOCK:
            VIEWS[token] = {"viewToken": token, "placementId": placement_id, "ending": None}
        print("  view created: %s for placement %s" % (token, placement_id), flush=True)
        self.send(200, {"viewToken": token})

    def end_view(self, token, ending):
        with LOCK:
            view = VIEWS.get(token)
            if view is None:
                return self.error(404, "unknown view token")
            if view["ending"] is not None:
                return self.error(409, "view already ended")
            view["ending"] = ending
        print("  view %s (placement %s) ended: %s" % (token, view["placementId"], ending), flush=True)
        self.send(204)


def main():
    global ARGS
    parser = argparse.ArgumentParser(description=__doc__)
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.dirname(os.path.abspath(__file__)))
    parser.add_argument("--max-age", type=int, default=300)
    parser.add_argument("--country", default="US", help="the user's country, told in X-Country")
    ARGS = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("listening on http://127.0.0.1:%d (data: %s)" % (ARGS.port, ARGS.data), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
