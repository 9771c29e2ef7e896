#!/usr/bin/env python3
"""Stand-in for the weather briefing web service, which cannot be had here: a sign-in, and menus
and reports from the data below. Sessions live in memory. Listens on 127.0.0.1, port argv[1] or 8080."""
import sys, uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

AREAS = {"gamet": {"Центр": {"UUWV": "Москва"}},
         "sigmet": {"Центр": {"UUWV": "Москва"}}}
REPORTS = {
    "metartaf": {"UUEE": ["METAR UUEE 161030Z 24004MPS 9999 OVC010 M05/M07", "TAF UUEE 160800Z 1609/1709 23005MPS 9999 OVC008"]},
    "gamet": {"UUWV": ["UUWV GAMET VALID 161200/161800 BLW FL100", "SFC VIS: 12/18 1500 SN"]},
    "sigmet": {"UUWV": ["UUWV SIGMET 2 VALID 161100/161500", "SEV ICE FCST N OF N55 FL050/150"]},
}
LOGIN_PAGE = "<title>Вход в систему</title>"
sessions = set()


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, session=None):
        self.send_response(200)
        if session:
            self.send_header("Set-Cookie", f"session={session}; Path=/")
        self.end_headers()
        self.wfile.write(body.encode())

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        if self.path != "/login" or not form.get("username") or not form.get("password"):
            return self.answer(LOGIN_PAGE)
        sessions.add(session := uuid.uuid4().hex)
        self.answer("200", session)

    def do_GET(self):
        url = urlparse(self.path)
        kind, code = (parse_qs(url.query).get(key, [""])[0] for key in ("opt1", "opt2"))
        if self.headers.get("Cookie", "").removeprefix("session=") not in sessions:
            self.answer(LOGIN_PAGE)
        elif url.path == "/menu":
            self.answer("<select>" + "".join(f'<optgroup label="{label}">' + "".join(
                f'<option value="{c}">{name}</option>' for c, name in areas.items()) + "</optgroup>"
                for label, areas in AREAS.get(kind, {}).items()) + "</select>")
        elif lines := REPORTS.get(kind, {}).get(code):
            self.answer(f'<div class="pdo-name">{code}</div>'
                        f'<div class="pdo-text"><div class="pdo-text-items">{"<br>".join(lines)}</div></div>')
        else:
            self.answer('<div class="pdo-text"></div>')


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
