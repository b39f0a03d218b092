#!/usr/bin/env python3
"""Stand-in for GoPrt's shared server, which can't be had here: the order / application / site
server that ClientApi and ApplicationApi talk to, and the print gateway under /api/gateway that
GatewayApi talks to. Python standard library only, state in memory, on 127.0.0.1:8787.

Orders: list by actor, create (id, timestamps and first status from the server), patch status,
and an SSE stream (/api/client/stream) that sends `event: order` for every create and patch.
Applications: submit (upsert by phone), status by phone, the online sites (trial / formal) with
their prices, health reports; POST /api/admin/applications/status {"phone","status"} is the
platform reviewer's route. Gateway: multipart upload (PDF pages counted, images count one page),
confirm-pages, print, file, printed, failure, cancel, and a one-page test page per driver.
"""
import json
import queue
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
orders, applications, jobs, subscribers = {}, {}, {}, []
counter = {"order": 0, "site": 0, "job": 0}
REVIEW_STATUSES = ("reviewing", "trial", "formal", "rejected")
REQUIRED = ("shopName", "address", "ownerName", "idNumber", "phone")


def now_ms():
    return int(time.time() * 1000)


def next_id(kind, prefix):
    counter[kind] += 1
    return f"{prefix}-{counter[kind]}"


def publish(action, order):
    data = json.dumps({"action": action, "order": order}, ensure_ascii=False)
    for q in list(subscribers):
        q.put(data)


def pdf_pages(data):
    """Page count of a PDF, or None when the bytes are not a PDF."""
    if not data.startswith(b"%PDF"):
        return None
    return len(re.findall(rb"/Type\s*/Page(?![a-zA-Z])", data))


def make_pdf(lines):
    """A one-page PDF showing the given lines of ASCII text."""
    text = "".join(f"({l.replace('(', '[').replace(')', ']')}) Tj T* " for l in lines)
    stream = f"BT /F1 14 Tf 16 TL 72 760 Td {text}ET".encode("latin-1", "replace")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>",
            b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
            b"/Resources << /Font << /F1 5 0 R >> >> >>",
            b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for i, o in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + o + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return bytes(out)


def test_page(driver, printer):
    lines = ["GoPrt test page", f"printer: {printer}", f"driver: {driver}", time.strftime("%Y-%m-%d %H:%M:%S")]
    body = "\r\n".join(lines).encode("utf-8")
    if driver == "pdf":
        return make_pdf(lines)
    if driver == "pcl":
        return b"\x1bE" + body + b"\x0c\x1bE"
    if driver in ("escp", "escp_r"):
        return b"\x1b@" + body + b"\x0c"
    if driver == "ps":
        ps = "".join(f"72 {760 - 18 * i} moveto ({l}) show\n" for i, l in enumerate(lines))
        return ("%!PS\n/Helvetica findfont 14 scalefont setfont\n" + ps + "showpage\n").encode("utf-8")
    return None


def parse_multipart(body, content_type):
    boundary = content_type.split("boundary=", 1)[1].strip().strip('"').encode()
    fields, file_data, file_name = {}, None, ""
    for part in body.split(b"--" + boundary):
        if b"\r\n\r\n" not in part:
            continue
        head, value = part.split(b"\r\n\r\n", 1)
        if value.endswith(b"\r\n"):
            value = value[:-2]
        name = re.search(rb'name="([^"]*)"', head)
        if not name:
            continue
        fn = re.search(rb'filename="([^"]*)"', head)
        if fn:
            file_data, file_name = value, fn.group(1).decode("utf-8", "replace")
        else:
            fields[name.group(1).decode()] = value.decode("utf-8", "replace")
    return fields, file_data, file_name


def job_view(j):
    v = {k: j[k] for k in ("id", "status", "pagesDeclared", "pagesActual", "priceCents", "footerApplied")}
    if j.get("error"):
        v["error"] = j["error"]
    return v


def site_view(a):
    return {"id": a["id"], "name": a["shopName"], "address": a["address"], "status": a["status"],
            "printerCount": a["printerCount"], "prices": a["prices"]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("backend: " + fmt % args + "\n")

    def send_json(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("content-type", "application/json; charset=utf-8")
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_bytes(self, data, ctype="application/octet-stream"):
        self.send_response(200)
        self.send_header("content-type", ctype)
        self.send_header("content-length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, message):
        self.send_json(code, {"error": {"code": str(code), "message": message}})

    def body(self):
        return self.rfile.read(int(self.headers.get("content-length") or 0))

    def json_body(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            return None

    def route(self, method):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        p = url.path.rstrip("/")
        for pattern, handler in ROUTES.get(method, []):
            m = re.fullmatch(pattern, p)
            if m:
                return handler(self, q, *m.groups())
        self.error(404, "没有这个接口")

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")

    # ---- orders ----
    def list_orders(self, q):
        with lock:
            items = list(orders.values())
        if q.get("actor") == "site":
            items = [o for o in items if o["siteId"] == q.get("siteId", "")]
        elif q.get("actor") != "user":
            return self.error(400, "actor 只能是 user 或 site")
        self.send_json(200, {"items": sorted(items, key=lambda o: -o["createdAt"])})

    def create_order(self, q):
        b = self.json_body()
        if not isinstance(b, dict):
            return self.error(400, "请求体不是 JSON")
        with lock:
            t = now_ms()
            order = dict(b, id=next_id("order", "ord"), createdAt=t, updatedAt=t,
                         status="waiting_trigger" if b.get("mode") == "manual" else "printing")
            orders[order["id"]] = order
        publish("created", order)
        self.send_json(200, {"order": order})

    def patch_order(self, q, oid):
        b = self.json_body()
        if not isinstance(b, dict) or not b.get("status"):
            return self.error(400, "缺少 status")
        with lock:
            order = orders.get(oid)
            if order is None:
                return self.error(404, "订单不存在")
            order.update(status=b["status"], updatedAt=now_ms())
        publish("updated", order)
        self.send_json(200, {"order": order})

    def stream(self, q):
        sub = queue.Queue()
        subscribers.append(sub)
        try:
            self.send_response(200)
            self.send_header("content-type", "text/event-stream")
            self.send_header("cache-control", "no-cache")
            self.end_headers()
            self.wfile.write(b": connected\n\n")
            self.wfile.flush()
            while True:
                try:
                    data = sub.get(timeout=15)
                    self.wfile.write(f"event: order\ndata: {data}\n\n".encode("utf-8"))
                except queue.Empty:
                    self.wfile.write(b": ping\n\n")
                self.wfile.flush()
        except OSError:
            pass
        finally:
            subscribers.remove(sub)

    # ---- applications and sites ----
    def submit_application(self, q):
        b = self.json_body()
        if not isinstance(b, dict):
            return self.error(400, "请求体不是 JSON")
        missing = [k for k in REQUIRED if not str(b.get(k, "")).strip()]
        if missing:
            return self.error(400, "缺少必填项：" + "、".join(missing))
        prices = {k: v for k, v in (b.get("prices") or {}).items() if isinstance(v, (int, float)) and v > 0}
        with lock:
            a = applications.get(b["phone"])
            if a is None:
                a = applications[b["phone"]] = {"id": next_id("site", "site"), "status": "reviewing",
                                                "createdAt": now_ms()}
            a.update({k: b[k] for k in REQUIRED}, printerCount=int(b.get("printerCount") or 0),
                     priceCount=int(b.get("priceCount") or 0), prices=prices, updatedAt=now_ms())
        self.send_json(200, {"application": a})

    def application_status(self, q):
        with lock:
            a = applications.get(q.get("phone", ""))
        self.send_json(200, {"application": a})

    def review(self, q):
        b = self.json_body() or {}
        if b.get("status") not in REVIEW_STATUSES:
            return self.error(400, "status 只能是 " + " / ".join(REVIEW_STATUSES))
        with lock:
            a = applications.get(b.get("phone", ""))
            if a is None:
                return self.error(404, "没有这个申请")
            a.update(status=b["status"], updatedAt=now_ms())
        self.send_json(200, {"application": a})

    def sites(self, q):
        with lock:
            items = [site_view(a) for a in applications.values() if a["status"] in ("trial", "formal")]
        self.send_json(200, {"items": items})

    def health(self, q):
        b = self.json_body() or {}
        with lock:
            a = applications.get(b.get("phone", ""))
            if a is None:
                return self.error(404, "没有这个站点")
            a["health"] = {"online": bool(b.get("online")), "ip": b.get("ip", ""),
                           "driver": b.get("driver", ""), "at": now_ms()}
        self.send_json(200, {"ok": True})

    # ---- print gateway ----
    def upload(self, q):
        ctype = self.headers.get("content-type", "")
        if "boundary=" not in ctype:
            return self.error(400, "需要 multipart/form-data")
        fields, data, name = parse_multipart(self.body(), ctype)
        if data is None:
            return self.error(400, "缺少文件")
        declared = int(fields.get("pages_declared") or 0)
        copies = int(fields.get("copies") or 1)
        ppc = int(fields.get("price_per_page_cents") or 0)
        pages = pdf_pages(data)
        if pages is None and (data.startswith(b"\x89PNG") or data.startswith(b"\xff\xd8")):
            pages = 1
        job = {"id": next_id("job", "gj"), "fields": fields, "name": name, "data": data, "copies": copies,
               "ppc": ppc, "pagesDeclared": declared, "pagesActual": pages or 0,
               "footerApplied": fields.get("footer") == "1", "error": None}
        if not pages:
            job.update(status="failed", priceCents=0,
                       error={"code": "unreadable", "message": f"无法读取文件「{name}」，请导出 PDF 再打印"})
        else:
            job.update(status="page_mismatch" if pages != declared else "ready", priceCents=pages * copies * ppc)
        with lock:
            jobs[job["id"]] = job
        self.send_json(200, job_view(job))

    def job_step(self, q, jid, step):
        b = self.json_body() or {}
        with lock:
            j = jobs.get(jid)
            if j is None:
                return self.error(404, "工单不存在")
            if j["status"] == "cancelled" and step != "cancel":
                return self.error(410, "工单已取消")
            if step == "confirm-pages":
                pages = int(b.get("pages") or 0)
                if pages <= 0:
                    return self.error(400, "页数无效")
                j.update(pagesActual=pages, priceCents=pages * j["copies"] * j["ppc"], status="ready")
            elif step == "print":
                j["status"] = "printing"
            elif step == "printed":
                j.update(status="printed", bytesSent=int(b.get("bytes") or 0))
            elif step == "failure":
                j.update(status="failed", error={"code": "print_failed", "message": b.get("message", "")})
            elif step == "cancel":
                j["status"] = "cancelled"
        self.send_json(200, job_view(j))

    def job_file(self, q, jid):
        with lock:
            j = jobs.get(jid)
        if j is None:
            return self.error(404, "工单不存在")
        if j["status"] == "cancelled":
            return self.error(410, "工单已取消，文件已删除")
        self.send_bytes(j["data"])

    def testpage(self, q):
        data = test_page(q.get("driver", ""), q.get("printer", ""))
        if data is None:
            return self.error(404, "不支持的驱动：" + q.get("driver", ""))
        self.send_bytes(data, "application/pdf" if q.get("driver") == "pdf" else "application/octet-stream")


ROUTES = {
    "GET": [(r"/api/client/orders", Handler.list_orders), (r"/api/client/stream", Handler.stream),
            (r"/api/client/sites", Handler.sites), (r"/api/client/applications", Handler.application_status),
            (r"/api/gateway/jobs/([^/]+)/file", Handler.job_file), (r"/api/gateway/testpage", Handler.testpage)],
    "POST": [(r"/api/client/orders", Handler.create_order), (r"/api/client/applications", Handler.submit_application),
             (r"/api/client/sites/health", Handler.health), (r"/api/admin/applications/status", Handler.review),
             (r"/api/gateway/jobs", Handler.upload),
             (r"/api/gateway/jobs/([^/]+)/(confirm-pages|print|printed|failure|cancel)", Handler.job_step)],
    "PATCH": [(r"/api/client/orders/([^/]+)", Handler.patch_order)],
}

if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"backend stand-in on 127.0.0.1:{port}", flush=True)
    server.serve_forever()
