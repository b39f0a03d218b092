#!/usr/bin/env python3
"""Stand-in for a network printer (a device that isn't here), on 127.0.0.1: raw socket 9100,
LPD 515 (RFC 1179), IPP 631 (Print-Job over HTTP) and SNMP v1 161/udp (GET of hrPrinterStatus,
hrPrinterDetectedErrorState and prtMarkerLifeCount). Every document it receives is written to the
spool folder (first argument, default stubs/spool) as NNNN-<transport>.bin, and its pages are
added to prtMarkerLifeCount (a PDF counts its pages, anything else one page).
Python standard library only. Ports below 1024 need root.
"""
import os
import re
import socket
import socketserver
import struct
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SPOOL = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "spool")
HOST = "127.0.0.1"
lock = threading.Lock()
state = {"jobs": 0, "pages": 0}

OID_STATUS = "1.3.6.1.2.1.25.3.5.1.1.1"
OID_ERROR = "1.3.6.1.2.1.25.3.5.1.2.1"
OID_PAGES = "1.3.6.1.2.1.43.10.2.1.4.1.1"


def spool(transport, data):
    pages = len(re.findall(rb"/Type\s*/Page(?![a-zA-Z])", data)) if data.startswith(b"%PDF") else 1
    with lock:
        state["jobs"] += 1
        state["pages"] += max(pages, 1)
        path = os.path.join(SPOOL, f"{state['jobs']:04d}-{transport}.bin")
    with open(path + ".part", "wb") as f:
        f.write(data)
    os.replace(path + ".part", path)  # a reader of the spool never sees half a file
    print(f"printer: {transport} job, {len(data)} bytes -> {path}", flush=True)


class RawHandler(socketserver.StreamRequestHandler):
    def handle(self):
        data = self.rfile.read()
        if data:
            spool("socket", data)


class LpdHandler(socketserver.StreamRequestHandler):
    """RFC 1179: \\2queue LF, then \\2 (control) / \\3 (data) 'count SP name LF' subcommands."""

    def ack(self, ok=True):
        try:
            self.wfile.write(b"\0" if ok else b"\1")
            self.wfile.flush()
        except OSError:
            pass  # a client that reads one ack a file may have closed already

    def handle(self):
        line = self.rfile.readline()
        if not line:
            return  # a connectivity probe
        if not line.startswith(b"\x02"):
            return self.ack(False)
        self.ack()
        while True:
            sub = self.rfile.readline()
            if not sub:
                break
            m = re.fullmatch(rb"([\x02\x03])(\d+) (\S+)\n", sub)
            if not m:
                return self.ack(False)
            self.ack()
            body = self.rfile.read(int(m.group(2)) + 1)
            if len(body) != int(m.group(2)) + 1 or body[-1:] != b"\0":
                return self.ack(False)
            if m.group(1) == b"\x03":
                spool("lpd", body[:-1])
            self.ack()


class IppHandler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("content-length") or 0))
        if self.headers.get("content-type", "") != "application/ipp" or len(body) < 9:
            self.send_response(400)
            self.end_headers()
            return
        op, req_id = struct.unpack(">HI", body[2:8])
        i, fmt = 8, ""
        while i < len(body) and body[i] != 0x03:
            tag = body[i]
            i += 1
            if tag < 0x10:
                continue  # a group delimiter
            (n,) = struct.unpack(">H", body[i:i + 2]); name = body[i + 2:i + 2 + n]; i += 2 + n
            (n,) = struct.unpack(">H", body[i:i + 2]); value = body[i + 2:i + 2 + n]; i += 2 + n
            if name == b"document-format":
                fmt = value.decode()
        data = body[i + 1:]
        if op != 0x0002:
            status = 0x0501  # server-error-operation-not-supported
        elif not data:
            status = 0x0400  # client-error-bad-request
        else:
            status = 0x0000
            spool("ipp", data)
        def attr(tag, name, value):
            return bytes([tag]) + struct.pack(">H", len(name)) + name + struct.pack(">H", len(value)) + value
        out = struct.pack(">BBHI", 1, 1, status, req_id) + b"\x01"
        out += attr(0x47, b"attributes-charset", b"utf-8") + attr(0x48, b"attributes-natural-language", b"en")
        if status == 0:
            out += b"\x02" + attr(0x21, b"job-id", struct.pack(">i", state["jobs"])) + attr(0x23, b"job-state", struct.pack(">i", 9))
        out += b"\x03"
        self.send_response(200)
        self.send_header("content-type", "application/ipp")
        self.send_header("content-length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)
        print(f"printer: ipp op 0x{op:04x} format {fmt!r} -> 0x{status:04x}", flush=True)


# ---- SNMP v1 (BER) ----
def tlv(tag, content):
    n = len(content)
    length = bytes([n]) if n < 0x80 else bytes([0x80 | len(n.to_bytes(4, "big").lstrip(b"\0"))]) + n.to_bytes(4, "big").lstrip(b"\0")
    return bytes([tag]) + length + content


def ber_int(tag, v):
    return tlv(tag, v.to_bytes(max(1, (v.bit_length() + 8) // 8), "big", signed=True))


def read_tlv(data, i):
    tag, n = data[i], data[i + 1]
    i += 2
    if n & 0x80:
        k = n & 0x7F
        n = int.from_bytes(data[i:i + k], "big")
        i += k
    return tag, data[i:i + n], i + n


def decode_oid(b):
    parts, v = [b[0] // 40, b[0] % 40], 0
    for x in b[1:]:
        v = (v << 7) | (x & 0x7F)
        if not x & 0x80:
            parts.append(v)
            v = 0
    return ".".join(map(str, parts))


def snmp_reply(packet):
    _, msg, _ = read_tlv(packet, 0)
    _, version, i = read_tlv(msg, 0)
    _, community, i = read_tlv(msg, i)
    pdu_tag, pdu, _ = read_tlv(msg, i)
    if pdu_tag != 0xA0 or community != b"public":
        return None
    _, req_id, j = read_tlv(pdu, 0)
    _, _, j = read_tlv(pdu, j)
    _, _, j = read_tlv(pdu, j)
    _, vbl, _ = read_tlv(pdu, j)
    _, vb, _ = read_tlv(vbl, 0)
    _, oid_bytes, _ = read_tlv(vb, 0)
    oid = decode_oid(oid_bytes)
    with lock:
        values = {OID_STATUS: ber_int(0x02, 3), OID_ERROR: tlv(0x04, b"\0"), OID_PAGES: ber_int(0x41, state["pages"])}
    value, err = (values[oid], 0) if oid in values else (tlv(0x05, b""), 2)  # 2 = noSuchName
    varbind = tlv(0x30, tlv(0x30, tlv(0x06, oid_bytes) + value))
    body = tlv(0x02, req_id) + ber_int(0x02, err) + ber_int(0x02, 1 if err else 0) + varbind
    return tlv(0x30, tlv(0x02, version) + tlv(0x04, community) + tlv(0xA2, body))


def snmp_loop(port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((HOST, port))
    while True:
        packet, addr = sock.recvfrom(2048)
        try:
            reply = snmp_reply(packet)
        except (IndexError, ValueError):
            reply = None
        if reply:
            sock.sendto(reply, addr)


class TcpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    os.makedirs(SPOOL, exist_ok=True)
    servers = [TcpServer((HOST, 9100), RawHandler), TcpServer((HOST, 515), LpdHandler), ThreadingHTTPServer((HOST, 631), IppHandler)]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print(f"printer stand-in on {HOST}: 9100 raw, 515 lpd, 631 ipp, 161/udp snmp; spool {SPOOL}", flush=True)
    snmp_loop(161)
