#!/usr/bin/env python3
"""Stand-in server for the hosts the app calls, which can't be reached here: the YouTube Data
API search, the video CDN and the channel-list host. Answers from the data files beside it:

  /youtube/v3/search?channelId=C&key=K&maxResults=N  data/search/C.json, first N items; a key
                                                     not in data/keys.txt gets an API error body
  /cdn/?channelId=C                                  data/search/C.json
  /channels.json                                     data/channels.json

Usage: python3 stubs/server.py [port]   (port 8321 by default; listens on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


def read(*path):
    with open(os.path.join(DATA, *path), encoding="utf-8") as f:
        return f.read()


def videos(channel_id, max_results=None):
    try:
        response = json.loads(read("search", os.path.basename(channel_id) + ".json"))
    except FileNotFoundError:
        response = {"kind": "youtube#searchListResponse", "items": []}
    if max_results is not None:
        response["items"] = response["items"][:max_results]
    return response


def key_error():
    error = {"domain": "usageLimits", "reason": "keyInvalid", "message": "Bad Request"}
    return {"error": {"errors": [error], "code": 400, "message": "Bad Request"}}


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        url = urlparse(self.path)
        query = {name: values[0] for name, values in parse_qs(url.query).items()}
        channel_id = query.get("channelId", "")
        if url.path == "/youtube/v3/search":
            if query.get("key", "") not in read("keys.txt").split():
                self.answer(400, json.dumps(key_error(), indent=1))
            else:
                self.answer(200, json.dumps(videos(channel_id, int(query.get("maxResults", "5"))), indent=1))
        elif url.path.rstrip("/") == "/cdn":
            self.answer(200, json.dumps(videos(channel_id), indent=1))
        elif url.path == "/channels.json":
            self.answer(200, read("channels.json"))
        else:
            self.answer(404, "")

    def answer(self, status, body):
        data = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8321
    print("stand-in server on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
