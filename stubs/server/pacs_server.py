#!/usr/bin/env python3
"""Stand-in for the PACS web server that the ep.clients programs talk to (the real one cannot be had here).

It does the work from what it receives: texts for localize.jsp from texts.properties, multipart uploads stored
in the data folder (the file part, and its text fields beside it in <stored>.fields), events appended to
<data>/events.log, check-exist from the stored uploads, document types and demographics from the files beside
it, and files (for FileDownloader, the scanner library at dllurl) from the paths given with --file.
Paths are matched on their last part, so the programs' URLs may carry any prefix, e.g. /server.
"""
import argparse
import email.parser
import email.policy
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def read_texts(path):
    texts = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#") and "=" in line:
                key, value = line.split("=", 1)
                texts[key] = value
    return texts


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, content_type="text/plain; charset=UTF-8"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        name = url.path.rstrip("/").rsplit("/", 1)[-1]
        if name == "localize.jsp":
            if query.get("sessionid", [""])[0] != args.session:
                return self.answer(200, "#Result=ERROR unknown session\n")
            lines = ["%s=%s" % (key, texts[key]) for key in query.get("R", []) if key in texts]
            return self.answer(200, "\n".join(lines) + "\n")
        if name == "event":
            with open(os.path.join(args.data, "events.log"), "a", encoding="utf-8") as f:
                f.write(url.query + "\n")
            return self.answer(200, "OK\n")
        if name == "checkexist":
            wanted = query.get("savename", [""])[0]
            return self.answer(200, "YES\n" if wanted in stored_savenames() else "NO\n")
        if name in ("doctypes", "demographics"):
            with open(os.path.join(HERE, name + ".txt"), encoding="utf-8") as f:
                return self.answer(200, f.read())
        if url.path in files:
            with open(files[url.path], "rb") as f:
                return self.answer(200, f.read(), "application/octet-stream")
        self.answer(404, "not found\n")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        head = ("Content-Type: %s\r\n\r\n" % self.headers.get("Content-Type", "")).encode("latin-1")
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + body)
        if not message.is_multipart():
            return self.answer(400, "multipart/form-data expected\n")
        stored, fields = None, []
        for part in message.iter_parts():
            field = part.get_param("name", header="content-disposition")
            content = part.get_payload(decode=True) or b""
            if part.get_filename() is not None:
                count = len([n for n in os.listdir(args.data) if n.endswith(".fields")])
                stored = "%d_%s" % (count + 1, os.path.basename(part.get_filename()))
                with open(os.path.join(args.data, stored), "wb") as f:
                    f.write(content)
            else:
                fields.append("%s=%s" % (field, content.decode("utf-8")))
        if stored is None:
            return self.answer(400, "no file part\n")
        with open(os.path.join(args.data, stored + ".fields"), "w", encoding="utf-8") as f:
            f.write("path=%s\n" % urlsplit(self.path).path + "\n".join(fields) + "\n")
        self.answer(200, "FILE:%s\n" % stored)


def stored_savenames():
    names = set()
    for n in os.listdir(args.data):
        if n.endswith(".fields"):
            with open(os.path.join(args.data, n), encoding="utf-8") as f:
                names.update(line[len("savename="):].rstrip("\n") for line in f if line.startswith("savename="))
    return names


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080, help="port on 127.0.0.1 (0: any free port)")
    parser.add_argument("--session", default="S1", help="the session id that localize.jsp accepts")
    parser.add_argument("--data", default="server-data", help="folder for uploads and events.log")
    parser.add_argument("--file", action="append", default=[], metavar="URLPATH=FILE",
                        help="serve FILE at URLPATH, e.g. /files/study.zip=/tmp/study.zip")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    texts = read_texts(os.path.join(HERE, "texts.properties"))
    files = dict(spec.split("=", 1) for spec in args.file)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("PACS stand-in on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
