#!/usr/bin/env python3
"""Texts and fonts of the game as pack entries (formats: docs/FORMATS.md, "Texts and fonts").

entries() -> list of (name, bytes): "hdr", "txt_<code>_<group>" per language and group (from
data/texts.txt), and the fonts "fnt_standard.pim"/".rff", "fnt_about.pim"/".rff" (PNG glyph strip
drawn from the 3x5 table below + metrics). Names are hashed with crc16 by the packer.
Run it to list the entries, or with a folder argument to also write them there.
"""
import os
import struct
import sys
import zlib

TEXTS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data", "texts.txt")


def read_texts(path=TEXTS):
    """-> (codes, header ids, {group: [ids]}, {id: [text per language]})"""
    codes, header, groups, texts, group = None, [], {}, {}, None
    for line in open(path, encoding="ascii"):
        line = line.rstrip("\n")
        if not line or line.startswith("#"):
            continue
        f = line.split("\t")
        if f[0] == "languages":
            codes = f[1:]
        elif f[0] == "header":
            group = None
        elif f[0] == "group":
            group = int(f[1])
            groups.setdefault(group, [])
        else:
            i = int(f[0])
            assert i not in texts and len(f) == 1 + len(codes), line
            assert all(" " <= c <= "~" for c in "".join(f[1:])), line
            texts[i] = f[1:]
            (header if group is None else groups[group]).append(i)
    assert 1 <= len(codes) <= 5, "the language menus have 5 entries"
    assert header == list(range(len(header))), "header texts are ids 0..K-1"
    assert [texts[0][n] for n in range(len(codes))] == codes, "text 0 is each language's code"
    return codes, header, groups, texts


def text(s):
    return struct.pack(">H", len(s)) + s.encode("latin-1")


def hdr(codes, header, groups, texts):
    out = struct.pack("BB", len(codes), len(header))
    for n in range(len(codes)):
        out += b"".join(text(texts[i][n]) for i in header)
    group_of = bytearray(max(texts) + 1)
    for g, ids in groups.items():
        for i in ids:
            group_of[i] = g
    return out + struct.pack(">H", len(group_of)) + bytes(group_of)


# 3x5 glyphs for ASCII 32..126, rows top to bottom, '#' = ink.
GLYPHS = """
... ... ... ... ...|.#. .#. .#. ... .#.|#.# #.# ... ... ...|#.# ### #.# ### #.#|.## ##. .#. .## ##.
#.# ..# .#. #.. #.#|.#. #.# .#. #.# .##|.#. .#. ... ... ...|..# .#. .#. .#. ..#|#.. .#. .#. .#. #..
... #.# .#. #.# ...|... .#. ### .#. ...|... ... ... .#. #..|... ... ### ... ...|... ... ... ... .#.
..# ..# .#. #.. #..|### #.# #.# #.# ###|.#. ##. .#. .#. ###|### ..# ### #.. ###|### ..# .## ..# ###
#.# #.# ### ..# ..#|### #.. ### ..# ###|### #.. ### #.# ###|### ..# ..# .#. .#.|### #.# ### #.# ###
### #.# ### ..# ###|... .#. ... .#. ...|... .#. ... .#. #..|..# .#. #.. .#. ..#|... ### ... ### ...
#.. .#. ..# .#. #..|### ..# .## ... .#.|### #.# ### #.. ###|.#. #.# ### #.# #.#|##. #.# ##. #.# ##.
.## #.. #.. #.. .##|##. #.# #.# #.# ##.|### #.. ##. #.. ###|### #.. ##. #.. #..|.## #.. #.# #.# .##
#.# #.# ### #.# #.#|### .#. .#. .#. ###|..# ..# ..# #.# .#.|#.# #.# ##. #.# #.#|#.. #.. #.. #.. ###
#.# ### ### #.# #.#|##. #.# #.# #.# #.#|.#. #.# #.# #.# .#.|##. #.# ##. #.. #..|.#. #.# #.# ##. .##
##. #.# ##. #.# #.#|.## #.. .#. ..# ##.|### .#. .#. .#. .#.|#.# #.# #.# #.# ###|#.# #.# #.# #.# .#.
#.# #.# ### ### #.#|#.# #.# .#. #.# #.#|#.# #.# .#. .#. .#.|### ..# .#. #.. ###|.## .#. .#. .#. .##
#.. #.. .#. ..# ..#|##. .#. .#. .#. ##.|.#. #.# ... ... ...|... ... ... ... ###|#.. .#. ... ... ...
... .## #.# #.# .##|#.. ##. #.# #.# ##.|... .## #.. #.. .##|..# .## #.# #.# .##|... .#. ### #.. .##
..# .#. ### .#. .#.|... .## #.# .## ##.|#.. ##. #.# #.# #.#|.#. ... .#. .#. .#.|..# ... ..# #.# .#.
#.. #.# ##. ##. #.#|.#. .#. .#. .#. .#.|... ### ### #.# #.#|... ##. #.# #.# #.#|... .#. #.# #.# .#.
... ##. #.# ##. #..|... .## #.# .## ..#|... .## #.. #.. #..|... .## ##. .## ##.|.#. ### .#. .#. .##
... #.# #.# #.# .##|... #.# #.# #.# .#.|... #.# #.# ### ###|... #.# .#. .#. #.#|#.# #.# .## ..# ##.
... ### .## #.. ###|.## .#. ##. .#. .##|.#. .#. .#. .#. .#.|##. .#. .## .#. ##.|... .## ##. ... ...
"""


def glyphs():
    """-> list of 95 glyphs (ASCII 32..126), each 5 rows of 3 booleans"""
    cells = GLYPHS.replace("\n", "|").strip("|").split("|")
    assert len(cells) == 95, len(cells)
    return [[[c == "#" for c in row] for row in cell.split()] for cell in cells]


def font(rgb, scale=2):
    """-> (png bytes, rff bytes): one row of glyphs with a 1-px black shadow, proportional."""
    height = 6 * scale
    strips, advances = [], []
    for g in glyphs():
        cols = [x for x in range(3) if any(row[x] for row in g)] or [0, 1]
        left, w = cols[0], cols[-1] - cols[0] + 1
        adv = (w + 1) * scale
        cell = [[0] * adv for _ in range(height)]
        ink = [(y, x) for y in range(5 * scale) for x in range(w * scale) if g[y // scale][left + x // scale]]
        for y, x in ink:  # shadow first, then the ink over it; the last row stays empty
            cell[y + 1][x + 1] = 1
        for y, x in ink:
            cell[y][x] = 2
        strips.append(cell)
        advances.append(adv)
    rows = [sum((s[y] for s in strips), []) for y in range(height)]
    png = write_png(rows, [(0, 0, 0), (0, 0, 0), rgb], 1)
    return png, bytes([32, 95, height] + advances)


def write_png(rows, palette, transparent):
    """8-bit indexed PNG; the first `transparent` palette entries are fully transparent."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", len(rows[0]), len(rows), 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(bytes(c) for c in palette))
            + chunk(b"tRNS", b"\0" * transparent)
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def entries():
    codes, header, groups, texts = read_texts()
    out = [("hdr", hdr(codes, header, groups, texts))]
    for n, code in enumerate(codes):
        for g in sorted(groups):
            out.append(("txt_%s_%d" % (code, g), b"".join(text(texts[i][n]) for i in sorted(groups[g]))))
    for name, rgb in (("fnt_standard", (255, 255, 255)), ("fnt_about", (168, 255, 168))):
        png, rff = font(rgb)
        out += [(name + ".pim", png), (name + ".rff", rff)]
    return out


if __name__ == "__main__":
    for key, data in entries():
        print("%-20s %6d" % (key, len(data)))
        if len(sys.argv) > 1:
            with open(os.path.join(sys.argv[1], key), "wb") as f:
                f.write(data)
