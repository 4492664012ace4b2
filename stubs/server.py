#!/usr/bin/env python3
"""Stand-in for the user's own server, which cannot be had here (Python standard library only).

Serves the items of a JSON file (a list of widget items) at the paths WidgetRepository calls:
  GET  /widget           -> {"now": <this machine's time>, "items": [items not yet done]}
  POST /widget/complete  <- {"id": ..., "source": ...}; marks that item done
Both want "Authorization: Bearer <token>" and answer 401 to any other. State lives in memory.

    python3 stubs/server.py ITEMS.json --token TOKEN [--port 8080]
"""
import argparse
import json
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("items")
    parser.add_argument("--token", required=True)
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    with open(args.items) as f:
        items = json.load(f)
    done = set()

    class Handler(BaseHTTPRequestHandler):
        def answer(self, code, body=None):
            data = json.dumps(body).encode() if body is not None else b""
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def authorized(self):
            if self.headers.get("Authorization") == "Bearer " + args.token:
                return True
            self.answer(401, {"error": "bad token"})
            return False

        def do_GET(self):
            if self.path != "/widget":
                return self.answer(404, {"error": "not found"})
            if self.authorized():
                now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
                left = [i for i in items if (i["id"], i["source"]) not in done]
                self.answer(200, {"now": now, "items": left})

        def do_POST(self):
            if self.path != "/widget/complete":
                return self.answer(404, {"error": "not found"})
            if self.authorized():
                body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
                if not any(i["id"] == body.get("id") and i["source"] == body.get("source") for i in items):
                    return self.answer(404, {"error": "no such item"})
                done.add((body["id"], body["source"]))
                self.answer(200, {"ok": True})

    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
