#!/usr/bin/env python3
"""Stand-in for the app's backend: a small replacement of the PocketBase records API.

GET /api/collections/<name>/records lists the records of a collection from data.json beside this
file, as {page, perPage, totalItems, totalPages, items}, with the simple equality filters the app
sends: filter=(field='value' && other='value'). It never hands out an activation code.
Usage: python3 server.py [port]   (listens on 127.0.0.1; port 8090 by default)
"""
import json
import math
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
PATH = re.compile(r"^/api/collections/([A-Za-z0-9_]+)/records/?$")
CONDITION = re.compile(r"^\s*([A-Za-z0-9_]+)\s*=\s*'((?:[^'\\]|\\.)*)'\s*$")


def parse_filter(text):
    """(a='1' && b='x') -> [("a", "1"), ("b", "x")]; None when it is not of that simple form."""
    text = text.strip()
    if text.startswith("(") and text.endswith(")"):
        text = text[1:-1]
    conditions = []
    for part in text.split("&&"):
        match = CONDITION.match(part)
        if not match:
            return None
        conditions.append((match.group(1), match.group(2).replace("\\'", "'")))
    return conditions


def value_text(value):
    if isinstance(value, bool):
        return "true" if value else "false"
    return str(value)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        match = PATH.match(url.path)
        if not match:
            return self.send(404, {"code": 404, "message": "The requested resource wasn't found.", "data": {}})
        with open(DATA, encoding="utf-8") as f:
            collections = json.load(f)
        name = match.group(1)
        if name not in collections:
            return self.send(404, {"code": 404, "message": "Missing collection context.", "data": {}})
        query = parse_qs(url.query)
        items = [{k: v for k, v in record.items() if k != "activation_code"} for record in collections[name]]
        if "filter" in query:
            conditions = parse_filter(query["filter"][0])
            if conditions is None:
                return self.send(400, {"code": 400, "message": "Invalid filter.", "data": {}})
            items = [r for r in items if all(f in r and value_text(r[f]) == v for f, v in conditions)]
        page = max(1, int(query.get("page", ["1"])[0]))
        per_page = max(1, min(500, int(query.get("perPage", ["30"])[0])))
        self.send(200, {
            "page": page,
            "perPage": per_page,
            "totalItems": len(items),
            "totalPages": math.ceil(len(items) / per_page),
            "items": items[(page - 1) * per_page:page * per_page],
        })

    def send(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"backend stand-in on 127.0.0.1:{port}", flush=True)
    server.serve_forever()
