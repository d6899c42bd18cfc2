#!/usr/bin/env python3
"""Writes the placeholder art and sound under src/main/resources: flat-colour PNGs and tiny MIDI files."""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(i):
    return ((i * 67) % 200 + 40, (i * 131) % 200 + 40, (i * 29) % 200 + 40)


def write(name, data):
    path = os.path.join(RES, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pack(blobs):
    return b''.join(struct.pack('>i', len(b)) + b for b in blobs)


# images.all slot -> (width, height), as GameView.loadImages assigns and paint/Ikon clip them
KEY = (12, 12)
SLOTS = [KEY] * 6 + [(160, 32)] * 3 + [KEY, KEY,   # 0-5 keys, 6-8 robots (4 dirs x 32 + wreck), 9-10 keys
         (112, 12), (112, 12), (50, 10), (108, 12),  # 11-12 weapons 7x16, 13 target, 14 kom_gfi 9x12
         (140, 22), (176, 2), KEY,                   # 15 special, 16 panel (a line over the HUD), 17 carry icon
         (168, 22), (168, 22), (168, 22), (168, 22),  # 18-21 squad strips 4x3x14
         (40, 26), (252, 26), (40, 26), (40, 26), (40, 26),  # 22 slot, 23 bigUnit 9x28, 24-26 slots
         (128, 16), (15, 5), (168, 22),              # 27 fire 4x32, 28 bar, 29 guards 4x3x14
         (120, 20), (120, 20), (120, 20), (120, 20),  # 30-33 civilians 4x3x10
         KEY, (16, 8), (14, 40), (40, 14),           # 34 key, 35 mine, 36 marker, 37 timer
         (552, 24), (193, 40), (40, 26), (96, 10)]    # 38 vehicles 24x23, 39 portraits, 40 slot, 41 hit
assert len(SLOTS) == 42
write('data/images.all', pack([png(w, h, colour(i)) for i, (w, h) in enumerate(SLOTS)]))


def tile_colour(t):
    if t <= 10 or 90 <= t <= 97:
        return (128, 128, 128)
    if 20 <= t <= 24:
        return (40, 140, 40)
    if 29 <= t <= 36:
        return (70, 70, 70)
    if t in (37, 38, 60, 61):
        return (190, 190, 190)
    if t >= 112:
        return (40, 70, 180)
    return (140, 100, 60)


write('data/tiles.all', pack([b''] + [png(96, 48, tile_colour(t)) for t in range(1, 128)]))
# ekspl_gfi[0..4]: enemy kinds 1..5
EKSPL = [(60, 20), (168, 22), (168, 22), (416, 30), (76, 24)]
write('data/ekspl.all', pack([png(w, h, colour(50 + i)) for i, (w, h) in enumerate(EKSPL)]))
write('data/logo.png', png(120, 60, (200, 160, 40)))
write('data/loading.png', png(100, 12, (60, 160, 220)))

# menu_par.dat: checked, title, idle, cursor, dim, frame, wave; gradient start green/red/blue, end green/red/blue (ints); wave count (short)
write('menu_par.dat', struct.pack('>13ih', 0xA0C8FF, 0xFFE080, 0x8090B0, 0xFFFFFF, 0x7080A0, 0xFFD040,
                                  0x3050A0, 20, 0, 110, 0, 0, 40, 4))


def midi(ticks):  # format 0, one track: one note of `ticks` at 96 ticks per quarter
    trk = b'\x00\x90\x3c\x40' + bytes([0x80 | (ticks >> 7), ticks & 0x7f]) + b'\x80\x3c\x00\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


for i in range(6):
    write('data/strzal%d.mid' % i, midi(24))
write('data/menu.mid', midi(384))
