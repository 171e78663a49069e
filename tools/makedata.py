#!/usr/bin/env python3
"""Builds the game's resources from data/ (docs/FORMATS.md): python3 tools/makedata.py <outdir>.

Writes <outdir>/head.bfc (index), <outdir>/0.bfc (pack) and the loose <sound>.mid files.
If tools/texts.py exists, its entries() (list of (name or id, bytes)) are packed too.
Helpers for other generators: crc16(name), png(width, height, rgb_rows_or_fill).
"""
import json
import os
import re
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, TOOLS)
DATA = os.path.join(os.path.dirname(TOOLS), "data")

# Operand count per script opcode, as wykonaj reads them; others hang the game.
OPERANDS = dict(enumerate([0, 2, 0, 1, 1, 1, 4, 4, 2, 1, 0, 2, 1, 4, 1, 2, 3, 4, 4, 1, 0, 4, 1, 1, 4, 1, 1, 5,
                           3, 2, 2, 1, 1, 2, 3, 1, 1, 2, 1, 2, 1, 1, 1, 0, 0, 4, 1, 1, 5, 2, 5, 2, 3, 1]))
OPERANDS.update({55: 0, 57: 2, 59: 0, 60: 1, 61: 3, 62: 6, 63: 2})
VECTOR_OPERANDS = {0: 3, 1: 3, 2: 6, 3: 8, 4: 4}


def crc16(name):
    """The game's crc16: CRC-16/CCITT-FALSE of the name's UTF-16BE bytes."""
    c = 0xFFFF
    for b in name.encode("utf-16-be"):
        c ^= b << 8
        for _ in range(8):
            c = (c << 1 ^ 0x1021 if c & 0x8000 else c << 1) & 0xFFFF
    return c


def png(width, height, rgb_rows_or_fill):
    """PNG bytes. Pixels are (r,g,b) or (r,g,b,a); give one pixel as a fill or a list of rows."""
    rows = rgb_rows_or_fill
    if isinstance(rows[0], int):
        rows = [[tuple(rows)] * width] * height
    alpha = len(rows[0][0]) == 4
    raw = b"".join(b"\0" + bytes(v for p in row for v in p) for row in rows)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6 if alpha else 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgb(hexstr):
    return tuple(bytes.fromhex(hexstr))


def box(w, h, fill, edge, sides="TBLR"):
    """A placeholder image: fill (None = transparent) with a one-pixel edge on the given sides."""
    inner = rgb(fill) + (255,) if fill else (0, 0, 0, 0)
    line = rgb(edge) + (255,) if edge else inner
    rows = [[line if edge and (y == 0 and "T" in sides or y == h - 1 and "B" in sides or x == 0 and "L" in sides
                               or x == w - 1 and "R" in sides) else inner for x in range(w)] for y in range(h)]
    if fill and all(p[3] for row in rows for p in row):
        rows = [[p[:3] for p in row] for row in rows]
    return png(w, h, rows)


def midi(program, ms, notes):
    """Standard MIDI File, format 0: one track, 96 ticks per quarter at 500000 us (1 tick = 5.2 ms)."""
    def vlq(n):
        out = [n & 0x7F]
        while n > 127:
            n >>= 7
            out.insert(0, n & 0x7F | 0x80)
        return bytes(out)
    t = ms * 96 // 500
    ev = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0" + bytes([0xC0, program])
    wait = 0
    for n in notes:
        if n:
            ev += vlq(wait) + bytes([0x90, n, 100]) + vlq(t) + bytes([0x80, n, 0])
            wait = 0
        else:
            wait += t
    ev += vlq(wait) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


def load(name):
    """data/<name>: JSON with whole-line # comments."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.loads(re.sub(r"(?m)^\s*#.*$", "", f.read()))


def key(k):
    """A data key: a number is a resource id (signed 16-bit), anything else a name."""
    return int(k) if re.fullmatch(r"-?\d+", k) else k


def shorts(values):
    return struct.pack(">%dh" % len(values), *values)


def vector(cmds):
    out = bytes([len(cmds)])
    for c in cmds:
        if len(c) != 1 + VECTOR_OPERANDS[c[0]]:
            raise ValueError("vector command %r" % c)
        out += bytes([c[0]]) + (bytes(c[1:]) if c[0] == 0 else struct.pack("%db" % (len(c) - 1), *c[1:]))
    return out


def px_byte(px):
    """The s8 that loadStateBoxes scales by 727/1000 (toward zero) back to px."""
    for b in range(-128, 128):
        if int(727 * b / 1000) == px:
            return b
    raise ValueError("%d px does not fit" % px)


def menu(m):
    eff = lambda e: struct.pack(">i", e[0] << 16 | e[1] << 8 | e[2] & 255)
    lst = lambda es: bytes([len(es)]) + b"".join(eff(e) for e in es)
    out = bytes([len(m["layers"])])
    for layer in m["layers"]:
        if not layer["items"]:
            raise ValueError("menu layer without items")
        out += bytes([len(layer["items"]), 0, layer["back"]]) + struct.pack(">ib", layer["title"], 0)
        out += lst(layer.get("enter", [])) + lst(layer.get("leave", []))
        for text, left, right, effects in layer["items"]:
            out += struct.pack(">ibb", text, left, right) + lst(effects)
    return out


def regions(m):
    rmap, table = [[-1] * 4 for _ in range(30)], [[0] * 6 for _ in range(30)]
    for r, group, a1, a2, x, y, *near in m["regions"]:
        rmap[r], table[r] = [r, group, a1, a2], [x, y] + near
    return [("rmap.bin", struct.pack(">120b", *sum(rmap, []))),
            (14646, b"".join(struct.pack(">BB4b", *t) for t in table))]


def records(recs):
    out = []
    for r in recs:
        if r[0] == "color":
            c = int(r[1], 16)
            out += [-1, (c >> 8) - (0x10000 if c >> 8 > 0x7FFF else 0), c & 255]
        else:
            out += ([-2] if r[0] == "rect" else []) + r[1:]
    return out


def script(instructions):
    out = []
    for ins in instructions:
        if OPERANDS.get(ins[0]) != len(ins) - 1:
            raise ValueError("script instruction %r" % ins)
        out += ins
    return out


def rooms(m):
    res = [(4003, shorts(records(m["shared"])))]
    offs, body = [], b""
    for pad, *states in m["types"]:
        offs.append(2 * len(m["types"]) + len(body))
        body += struct.pack("bb", len(states), pad)
        for code, ox, oy, w, h in states:
            body += struct.pack("B4b", code, *map(px_byte, (ox, oy, w, h)))
    res.append((13581, struct.pack("<%dH" % len(offs), *offs) + body))
    for n, lay in m["layouts"].items():
        res.append(("roombg%s.bin" % n, shorts(lay["size"] + records(lay["records"]))))
    for n, room in m["rooms"].items():
        units, scripts, tracks = room["units"], room["scripts"], room.get("tracks", [])
        data = [room["layout"], len(scripts), len(tracks), len(units)] + room["extra"]
        for t, x, y, z, scr, flags in units:
            data += [t, x, y, z] + scr + flags
        res.append(("room%s.bin" % n, shorts(data)))
        res.append(("Script%s.bin" % n, b"".join(shorts([len(s)] + s) for s in map(script, scripts))))
        if tracks:
            res.append(("IA%s.bin" % n, b"".join(shorts([len(t)] + sum(t, [])) for t in tracks)))
        res.append(("AnimList%s.bin" % n, struct.pack("%db" % len(room["animlist"]), *room["animlist"])))
    return res


def figure(m):
    res = [("part%d.bin" % i, vector(p)) for i, p in enumerate(m["parts"])]
    for n, a in m["anims"].items():
        data, ids, last = [a["loop"], a["looping"], a["length"], len(a["keys"])], None, -1
        for time, poses in a["keys"]:
            if time <= last or len(poses) > 12 or ids not in (None, sorted(p[0] for p in poses)):
                raise ValueError("anim%s key at %d" % (n, time))
            ids, last = sorted(p[0] for p in poses), time
            data += [time, 0, len(poses)] + sum(poses, [])
        res.append(("anim%s.bin" % n, shorts(data)))
    return res


def sprites(m):
    frames, rows = m["frames"], m["rows"]
    data = [len(frames)] + sum(([f[0], f[1]] for f in frames), [])
    count = max(map(int, rows)) + 1
    data.append(count)
    for r in range(count):
        ids = rows.get(str(r))
        data += [5 + len(ids), len(ids), 0, 0, 0, 0] + ids if ids else [0]
    return [("sprites.bin", shorts(data))] + [("itbin_%d.pim" % i, box(*f[2:])) for i, f in enumerate(frames)]


def entries():
    res = [(4123, menu(load("menu.json")))] + regions(load("map.json")) + rooms(load("rooms.json"))
    res += figure(load("figure.json")) + sprites(load("sprites.json"))
    res += [(key(k), box(*v)) for k, v in load("images.json").items()]
    res += [(key(k), vector(v)) for k, v in load("vectors.json").items()]
    with open(os.path.join(DATA, "moregames.txt"), "rb") as f:
        res.append(("moregames", f.read()))
    if os.path.exists(os.path.join(TOOLS, "texts.py")):
        import texts
        res += texts.entries()
    else:
        print("makedata: tools/texts.py not found, texts and fonts left out", file=sys.stderr)
    return res


def main(outdir):
    os.makedirs(outdir, exist_ok=True)
    index, pack, seen = b"", b"", {}
    res = entries()
    for k, data in res:
        h = crc16(k) if isinstance(k, str) else k & 0xFFFF
        if h in seen:
            raise ValueError("%r and %r share index key %d" % (seen[h], k, h))
        seen[h] = k
        index += struct.pack(">HB", h, 0) + len(pack).to_bytes(3, "big") + b"\0" + len(data).to_bytes(3, "big")
        pack += data
    with open(os.path.join(outdir, "head.bfc"), "wb") as f:
        f.write(struct.pack(">H", len(res)) + index)
    with open(os.path.join(outdir, "0.bfc"), "wb") as f:
        f.write(pack)
    for name, (program, ms, notes) in load("sounds.json").items():
        with open(os.path.join(outdir, name + ".mid"), "wb") as f:
            f.write(midi(program, ms, notes))


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: makedata.py <outdir>")
    main(sys.argv[1])
