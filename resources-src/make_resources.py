#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources in the layouts its loaders read.

s.bin from strings.txt; f0.bin flat single-colour PNG placeholders; f1.bin the sprite sheets;
f2.bin the puzzles; f3.bin a short WAV; 0.mid..5.mid one-second MIDI files with no notes.
Every f*.bin record is a 3-byte length, low byte first, then its bytes.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')


def record(data):
    return struct.pack('<I', len(data))[:3] + data


def strings():
    table = {}
    for line in open(os.path.join(HERE, 'strings.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            index, _, text = line.partition('\t')
            table[int(index)] = text
    out = struct.pack('>i', len(table))
    for index in range(len(table)):
        text = table[index].encode('utf-16-be')
        out += struct.pack('>i', len(text) // 2) + text
    return out


def png(width, height, pixel):
    """pixel(x, y) gives an 0xRRGGBB colour."""
    rows = b''.join(b'\0' + b''.join(pixel(x, y).to_bytes(3, 'big') for x in range(width))
                    for y in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def flat(width, height, colour):
    return png(width, height, lambda x, y: colour)


# Block values 1..7: red, green, blue, yellow, blocker, target, ghost; shades 3 (resting) to 1.
CELL_COLOURS = [0xE03030, 0x30B040, 0x3060E0, 0xE0C020, 0x808080, 0xF0F0F0, 0xB0B0B0]


def cell_strip(x, y):
    value, cell = divmod(x // 9, 3)
    shade = 3 - cell
    colour = CELL_COLOURS[value]
    if x % 9 in (0, 8) or y in (0, 8):
        return (colour >> 1) & 0x7F7F7F
    lighten = (3 - shade) * 0x30
    return sum(min(255, ((colour >> s) & 255) + lighten) << s for s in (16, 8, 0))


IMAGES = [
    flat(50, 30, 0xFFCC00),       # 0 digit sheet
    flat(12, 12, 0xFF66AA),       # 1 items, deck 0
    flat(12, 12, 0x33CCCC),       # 2 items, deck 1
    flat(176, 208, 0x99CCFF),     # 3 menu background
    flat(112, 146, 0x223366),     # 4 well, deck 0
    flat(112, 146, 0x552255),     # 5 well, deck 1
    flat(146, 170, 0xFFF5D0),     # 6 list panel
    flat(4, 146, 0xFF9900),       # 7 overlay, deck 0
    flat(4, 146, 0xFFFFFF),       # 8 overlay, deck 1
    flat(20, 20, 0x44AA44),       # 9 theme, deck 0
    flat(20, 20, 0xFF99CC),       # 10 theme, deck 1
    png(189, 9, cell_strip),      # 11 cell strip
    flat(1, 1, 0),                # 12 unused
    flat(120, 60, 0x3366CC),      # 13 splash
    flat(120, 60, 0xCC3366),      # 14 splash
    flat(24, 24, 0xFF9900),       # 15 icon sheet
    flat(14, 24, 0xFFDDAA),       # 16 character, deck 0
    flat(14, 24, 0xAADDFF),       # 17 character, deck 1
    flat(69, 77, 0x223366),       # 18 theme preview, deck 0
    flat(69, 77, 0x552255),       # 19 theme preview, deck 1
    flat(176, 208, 0x336699),     # 20 main-menu background
    flat(355, 120, 0xFFCC33),     # 21 title tabs, 71x30 cells
]


def sheet(entries):
    """entries: (width, height, dx, dy, steps) each; one part and one frame per entry."""
    le16 = lambda v: struct.pack('<h', v)
    out = le16(len(entries))
    for w, h, dx, dy, steps in entries:
        out += le16(0) + le16(0) + bytes([w, h])
    out += le16(len(entries))
    for index, (w, h, dx, dy, steps) in enumerate(entries):
        out += bytes([1]) + le16(index) + le16(dx) + le16(dy) + bytes([0])
    out += bytes([len(entries)])
    for index, (w, h, dx, dy, steps) in enumerate(entries):
        out += le16(0) + le16(0) + bytes([steps]) + (le16(index) + bytes([0, 0])) * steps
    return record(out)


SMALL = (6, 6, -3, -3, 1)
DIGITS = sheet([SMALL] * 5 + [(8, 10, -4, -5, 1)] * 10 + [(16, 10, 0, -5, 1), (8, 10, -4, -5, 1)]
               + [(24, 30, -12, -15, 1)] * 3 + [(50, 30, -25, -15, 1)] * 2)
ICONS = sheet([(12, 6, -6, 0, 1)] * 5 + [(8, 8, -34, -12, 1), (4, 8, 0, -4, 1), (1, 2, 0, -1, 1),
              (3, 8, 0, -4, 1), (1, 6, 0, -3, 1), (6, 6, -3, -3, 4), SMALL, (10, 10, -5, -5, 1),
              SMALL, SMALL, SMALL, (12, 12, -6, -12, 4)])
POSE_STEPS = [4, 4, 2, 2, 3, 3, 2, 2, 4, 4]
CHARACTER = sheet([(14, 24, -7, -24, steps) for steps in POSE_STEPS])
ITEMS = sheet([SMALL] * 10)
OVERLAY = sheet([(2, 146, 116, 59, 1), (2, 110, 87, 59, 1)])
THEME = sheet([(6, 6, -3, -3, 2), (14, 2, 0, 0, 2), (14, 2, 0, 0, 2), SMALL, SMALL])
SHEETS = [DIGITS, ICONS, CHARACTER, CHARACTER, ITEMS, ITEMS, OVERLAY, OVERLAY, THEME, THEME]


def line(a, b, c):
    """A horizontal shape: the middle row of a 3x3 piece."""
    return [0, 0, 0, a, b, c, 0, 0, 0]


def puzzle(rows, shapes):
    """rows: the bottom rows of the 12-column well, top first, as {column: value}."""
    out = bytes([len(shapes), len(rows)])
    for shape in shapes:
        out += bytes(shape)
    for cells in rows:
        out += bytes(cells.get(column, 0) for column in range(12))
    return record(out)


def band(start, colour, width=5, gap=None):
    return {start + i: (5 if i == gap else colour) for i in range(width)}


def puzzles():
    goals = [1, 3, 2, 1, 2, 1, 0, 1, 4, 2, 0, 2, 0, 1, 0, 0, 0, 1, 2, 1]
    out = b''
    for index, goal in enumerate(goals):
        a = 1 + index % 4 if goal else 1
        b = 1 + (index + 1) % 4
        c = 1 + (index + 2) % 4 if goal else 2 + index % 3
        s = index % 4
        if goal == 0:
            # Red row of four; two more reds and the target beside it clear every red.
            rows = [{**band(s, 1, 4), 10: c, 11: c}]
            shapes = [line(1, 1, 6)]
        elif goal == 1 and index % 2:
            # Two rows of four; each piece brings two of a colour and the target.
            rows = [{**band(0, a, 4), **band(8, b, 4)}]
            shapes = [line(a, a, 6), line(6, b, b)]
        elif goal == 1:
            rows = [band(s, a, 4)]
            shapes = [line(a, a, 6)]
        elif goal == 2:
            # A blocker walled in by one colour: clearing its three neighbours wears it away.
            rows = [band(s, a), band(s, a, gap=2)]
            shapes = [line(a, a, 6)]
        else:
            # Stacked rows of alternating colours beside the target: each clear drops the next.
            depth = 2 if goal == 3 else 6
            rows = [band(s, a if (depth - 1 - r) % 2 == 0 else b) for r in range(depth)]
            shapes = [line(6, c, c)]
        out += puzzle(rows, shapes)
    return out


def wav():
    rate, samples = 8000, 800
    data = bytes(200 if (i // 4) % 2 else 56 for i in range(samples))
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return record(b'RIFF' + struct.pack('<I', len(body)) + body)


def midi():
    # Tempo 120 bpm, then the end of the track two beats (one second) later: silence.
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x81\x40\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'s.bin': strings(), 'f0.bin': b''.join(record(i) for i in IMAGES),
             'f1.bin': b''.join(SHEETS), 'f2.bin': puzzles(), 'f3.bin': wav()}
    for track in range(6):
        files['%d.mid' % track] = midi()
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
