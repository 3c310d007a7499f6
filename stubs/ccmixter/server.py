#!/usr/bin/env python3
"""Stand-in for the ccMixter web service (http://ccmixter.org), which can't be had here.

Answers the query API (/api/query?s=...&limit=...) by searching catalogue.json, and serves each track's
file page with the player script line whose mp3 link the app reads. The app's URLs stay as written: the
JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) sends them here.
Usage: python3 stubs/ccmixter/server.py [PORT]   (default 8765)
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SITE = "http://ccmixter.org"
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")) as f:
    TRACKS = json.load(f)


def page_url(track):
    return "%s/files/%s/%d" % (SITE, track["artist"], track["id"])


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/api/query":
            query = parse_qs(url.query)
            words = query.get("s", [""])[0].lower().split()
            limit = int(query.get("limit", ["30"])[0])
            found = [t for t in TRACKS if any(w in t["title"].lower() for w in words)][:limit]
            self.reply("application/json", json.dumps(
                [{"file_page_url": page_url(t), "qsearch": html.escape(t["title"], quote=False)} for t in found]))
            return
        track = next((t for t in TRACKS if page_url(t) == SITE + url.path), None)
        if track is None:
            self.send_error(404)
            return
        player = ""
        if track["mp3"]:
            player = "<script type=\"text/javascript\"> $('_ep_%d').href = '%s/content/%s/%s';</script>" % (
                track["id"], SITE, track["artist"], track["mp3"])
        self.reply("text/html", "<html><head><title>%s</title></head><body><div class=\"playerdiv\">"
                   "<a id=\"_ep_%d\">play</a></div>\n%s\n</body></html>" % (
                       html.escape(track["title"]), track["id"], player))

    def reply(self, content_type, body):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
