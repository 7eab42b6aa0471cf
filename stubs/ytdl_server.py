#!/usr/bin/env python3
"""Stand-in for the youtube-dl server that the app asks for the media on a web page (the real
server is an outside service). It listens on 127.0.0.1 and answers

    GET /api/info?url=<page>

with the JSON that YtdlParser reads, made from what Debian's yt-dlp finds on the page:
{title, thumbnail, url, video, allow_cached, formats: [{url, label, video, allow_cached, primary}]}.
A page without media gets 404. Usage: python3 stubs/ytdl_server.py [port] (default 7000).
"""
import json
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


def media_info(page):
    found = subprocess.run(["yt-dlp", "-J", "--no-playlist", "--no-warnings", page],
                           capture_output=True, text=True, timeout=120)
    if found.returncode != 0:
        return None
    info = json.loads(found.stdout)
    chosen = (info.get("format_id") or "").split("+")
    formats = []
    for f in info.get("formats") or [info]:
        video = f.get("vcodec") != "none"
        size = f.get("resolution") or (f"{f['height']}p" if f.get("height") else "video" if video else "audio")
        formats.append({
            "url": f.get("url"),
            "label": f"{f.get('ext')} {size}",
            "video": video,
            # a plain HTTP file can be fetched again later; segmented streams cannot
            "allow_cached": f.get("protocol") in ("http", "https"),
            "primary": f.get("format_id") in chosen,
        })
    primary = next((f for f in formats if f["primary"]), formats[0])
    return {
        "title": info.get("title"),
        "thumbnail": info.get("thumbnail"),
        "url": info.get("url") or primary["url"],
        "video": primary["video"],
        "allow_cached": primary["allow_cached"],
        "formats": formats,
    }


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        request = urlparse(self.path)
        page = parse_qs(request.query).get("url", [""])[0]
        info = media_info(page) if request.path == "/api/info" and page else None
        body = json.dumps(info if info else {"error": "No media found"}).encode()
        self.send_response(200 if info else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 7000), Handler)
    print(f"youtube-dl server stand-in on 127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()
