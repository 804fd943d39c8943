#!/usr/bin/env python3
"""Writes the binary resources under src/main/resources: placeholder pictures (flat colours),
the frame table, tile flags, world maps, mission rows, menus and placeholder music. Run it from
the project root after changing a table here; it is not part of the build."""
import struct
import zlib

OUT = 'src/main/resources/'


def png(path, width, height, colour_at):
    rows = b''
    for y in range(height):
        rows += b'\0' + b''.join(bytes(colour_at(x, y)) for x in range(width))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    open(OUT + path, 'wb').write(data)


def flat(path, width, height, colour):
    png(path, width, height, lambda x, y: colour)


def var_int(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, (n & 0x7F) | 0x80)
        n >>= 7
    return bytes(out)


def records(path, recs):
    data = var_int(len(recs))
    for r in recs:
        data += var_int(len(r)) + bytes(b & 0xFF for b in r)
    open(OUT + path, 'wb').write(data)


# Pictures 0..34: id -> (width, height, colour).
IMAGES = {
    0: (32, 32, (255, 255, 255)), 1: (32, 32, (0, 0, 0)), 2: (32, 32, (220, 30, 30)),
    3: (120, 80, (70, 90, 140)), 4: (32, 32, (40, 190, 60)), 5: (32, 32, (40, 80, 230)),
    6: (32, 32, (250, 220, 40)), 7: (32, 32, (250, 140, 30)), 8: (40, 48, (200, 160, 120)),
    10: (70, 63, (90, 120, 90)), 11: (89, 63, (90, 110, 120)), 12: (70, 63, (120, 110, 90)),
    13: (68, 42, (110, 90, 120)), 14: (12, 12, (230, 60, 60)), 15: (12, 12, (60, 160, 230)),
    16: (12, 12, (240, 240, 240)), 17: (12, 12, (30, 30, 30)), 18: (12, 12, (250, 200, 0)),
    19: (8, 8, (250, 230, 60)), 20: (12, 12, (255, 80, 200)), 21: (10, 10, (80, 255, 255)),
    22: (12, 12, (255, 255, 255)), 23: (6, 6, (200, 190, 170)), 24: (6, 6, (255, 255, 160)),
    25: (20, 20, (60, 130, 200)), 26: (16, 16, (230, 190, 40)), 27: (16, 16, (190, 190, 200)),
    28: (16, 16, (180, 110, 50)), 29: (14, 14, (250, 220, 40)), 30: (176, 208, (150, 190, 230)),
    31: (120, 80, (120, 60, 60)), 32: (120, 80, (60, 120, 60)), 33: (120, 80, (60, 60, 120)),
    34: (120, 80, (120, 120, 60)),
}
# Tile sheet cells: 0 road, 1 grass, 2 building, 3 water, 4 charge pad, 5 pavement;
# 511 (blocked, outside) and the exits 512.. sit at rows 31 and 32.
TILE_COLOURS = {0: (90, 90, 90), 1: (60, 150, 60), 2: (140, 90, 60), 3: (40, 80, 200),
                4: (230, 210, 40), 5: (180, 180, 170), 511: (0, 0, 0)}
for w in range(5):
    TILE_COLOURS[512 + w] = (250, 250, 250)


def tile_colour(x, y):
    return TILE_COLOURS.get(y // 7 * 16 + x // 10, (0, 0, 0))


def frames():
    f = {}

    def put(n, image, x, y, w, h, dx, dy):
        f[n] = (image, x, y, w, h, dx, dy)

    def centred(n, image, w, h):
        put(n, image, 0, 0, w, h, -(w // 2), -(h // 2))
    put(77, 6, 0, 0, 30, 16, 36, -18)
    put(87, 1, 0, 0, 4, 30, 30, -31)
    put(94, 1, 0, 0, 16, 14, 0, 0)
    for i in range(6):
        put(95 + i, 6 if i == 5 else 4, 0, 0, 7, 7, 36 + i * 9, -30)
    put(105, 1, 0, 0, 4, 4, 4, 10)
    for i in range(10):
        put(107 + i, 1, 0, 0, 10, 14, 0, 0)
        put(118 + i, 1, 0, 0, 7, 9, 0, 11)
    put(190, 1, 0, 0, 16, 9, 0, 1)
    for kind, image in enumerate((2, 6, 7, 5, 0)):
        for i, size in enumerate((3, 4, 5)):
            centred(143 + kind * 3 + i, image, size, size)
    for d in range(8):
        w, h = ((6, 3), (4, 4), (3, 6), (4, 4))[d % 4]
        centred(158 + d, 0, w, h)
        centred(166 + d, 2, 6, 6)
        for first, image in ((282, 14), (290, 15), (298, 16), (306, 17), (314, 18)):
            w, h = ((12, 8), (10, 10), (8, 12), (10, 10))[d % 4]
            centred(first + d, image, w, h)
    put(174, 0, 0, 0, 12, 8, -12, -8)
    for n, (w, h) in zip(range(191, 199), ((4, 4), (2, 10), (4, 4), (10, 2), (4, 4), (2, 10), (4, 4), (10, 2))):
        put(n, 1, 0, 0, w, h, -(w // 2) if w < 10 else 0, -(h // 2) if h < 10 else 0)
    put(199, 1, 0, 0, 6, 4, -3, -5)
    put(200, 1, 0, 0, 6, 4, -3, 1)
    put(201, 6, 0, 0, 8, 4, -4, 0)
    put(202, 6, 0, 0, 8, 4, -4, 0)
    put(203, 6, 0, 0, 6, 10, 2, -5)
    put(204, 6, 0, 0, 6, 10, -8, -5)
    put(205, 0, 0, 0, 10, 8, -12, -10)
    put(206, 6, 0, 0, 14, 8, 2, -10)
    put(207, 2, 0, 0, 14, 8, -16, -10)
    for i, size in enumerate((14, 12, 10, 12)):
        put(218 + i, 29, 0, 0, size, size, (14 - size) // 2, (14 - size) // 2)
    for i, size in enumerate((8, 7, 6, 5, 6, 7)):
        centred(222 + i, 6, size, size)
    for i, size in enumerate((16, 12, 8)):
        put(228 + i, 0, 0, 0, size, size, 0, 0)
    for i in range(3):
        put(231 + i, 26 + i, 0, 0, 16, 16, -8, 0)
    put(235, 2, 0, 0, 20, 4, -10, 6)
    for w in range(4):
        put(264 + w, 10 + w, 0, 0, IMAGES[10 + w][0], IMAGES[10 + w][1], 0, 0)
    for i in range(6):
        put(268 + i, 25, 0, 0, 20, 20, 0, 0)
    put(274, 1, 0, 0, 20, 20, 0, 0)
    for i in range(7):
        put(275 + i, 8, 0, 0, 40, 48, -40, -48)
    centred(322, 20, 12, 12)
    centred(323, 19, 8, 8)
    centred(324, 21, 10, 10)
    centred(325, 22, 12, 12)
    for i, size in enumerate((6, 5, 4)):
        centred(326 + i, 23, size, size)
    for i, size in enumerate((6, 4, 2)):
        centred(329 + i, 24, size, size)
    return [f.get(n, ()) for n in range(max(f) + 1)]


# World maps: size, and exits as (side, road index, target world).
WORLDS = [
    (64, 56, [('E', 2, 1), ('S', 2, 2)], {0: (28, 28), 1: (59, 28), 2: (28, 51)}),
    (80, 56, [('W', 2, 0), ('S', 3, 3)], {0: (4, 28), 3: (40, 51)}),
    (64, 56, [('N', 2, 0), ('E', 2, 3)], {0: (28, 4), 3: (59, 28)}),
    (64, 40, [('N', 3, 1), ('W', 2, 2)], {0: (28, 16), 1: (40, 4), 2: (4, 28)}),
    (24, 34, [], {0: (4, 28)}),
]


def roads(size):
    return [c for c in range(4, size, 12) if c + 1 <= size - 3]


def world(index):
    width, height, exits, entrances = WORLDS[index]
    cols, rows = roads(width), roads(height)
    t = [[2] * width for _ in range(height)]
    for y in range(height):
        for x in range(width):
            if x in (0, width - 1) or y in (0, height - 1):
                t[y][x] = 3
            elif any(c <= x <= c + 1 for c in cols) or any(r <= y <= r + 1 for r in rows):
                t[y][x] = 0
            elif any(x in (c - 1, c + 2) for c in cols) or any(y in (r - 1, r + 2) for r in rows):
                t[y][x] = 5
            elif (x // 12 + y // 12) % 3 == 0 or x < 3 or y < 3:
                t[y][x] = 1
    for side, road, target in exits:
        for k in (0, 1):
            if side in 'EW':
                t[rows[road] + k][width - 1 if side == 'E' else 0] = 512 + target
            else:
                t[height - 1 if side == 'S' else 0][cols[road] + k] = 512 + target
    for r in rows[1::2]:
        t[r][cols[0] + 6] = 4
    tiles = []
    for row in t:
        for v in row:
            tiles += [v >> 8, v & 0xFF]
    start = entrances[0]
    ent = []
    for w in range(4):
        ent += list(entrances.get(w, start))
    spawns = []
    for r in rows:
        for c in cols:
            spawns += [c, r]
    return [[width, height], tiles, ent, spawns], len(cols), len(rows)


AREAS = [[1, 4, 6, 7, 15, 23, 27], [2, 5, 12], [9, 10, 16, 18], [8, 11, 17, 20, 25],
         [3, 14, 21, 22, 24, 29], [13, 19, 26, 28, 30]]
KINDS = {1: (0,), 2: (1,), 3: (2,), 4: (0,), 5: (1,), 6: (3,), 7: (5, 0), 8: (4,), 9: (0,),
         10: (1,), 11: (2,), 12: (3,), 13: (1,), 14: (5, 1), 15: (0,), 16: (4,), 17: (1,),
         18: (2,), 19: (3,), 20: (0,), 21: (5, 2), 22: (1,), 23: (0,), 24: (4,), 25: (1,),
         26: (2,), 27: (3,), 28: (0,), 29: (1,), 30: (2,), 31: (3,)}
TARGET_WORLDS = {8: 1, 16: 3, 24: 2}
# Time limit and par time in seconds by the kind of the last task.
TIMES = {0: (60, 25), 1: (70, 30), 2: (80, 30), 3: (0, 30), 4: (100, 40), 5: (0, 40)}


def mission_world(m):
    if m <= 8:
        return 0
    if m <= 16:
        return 1
    if m <= 24 or m == 31:
        return 3
    return 2


def missions(grids):
    rows = []
    for m in range(32):
        w = mission_world(m)
        cols, nrows = grids[w]
        n = cols * nrows
        place = (m * 7 + 3) % n
        kinds = KINDS.get(m, (0,))
        c, r = place % cols, place // cols
        walk = []
        for i in range(6):
            if i % 2 == 0:
                c = c + 1 if c + 1 < cols else c - 1
            else:
                r = r + 1 if r + 1 < nrows else r - 1
            walk.append(r * cols + c)
        last = kinds[-1]
        if m == 0:
            marks = [1, 3, 1, 1, 1]
        elif m == 9:
            marks = [1, 2, 1, 2]
        elif last == 4:
            marks = []
        else:
            marks = [{0: 1, 1: 2}.get(last, 3)] * (3 if last == 0 else 4)
        points = [k << 5 | walk[i] for i, k in enumerate(marks)]
        area = next((a for a, ms in enumerate(AREAS) if m in ms), 5)
        limit, par = TIMES[last]
        row = [0, area, w, place, kinds[0], kinds[1] if len(kinds) > 1 else -1, limit, par,
               m % 7, TARGET_WORLDS.get(m, 0)]
        rows.append(row + points + [-1] * (6 - len(points)))
    return rows


def menus():
    m = {
        'S': [[26], [27]],
        'M': [[45], [7], [8], [9], [10], [11, 12, 13], [14], [15], [16], [17]],
        'Z': [[37], [46]],
        'U': [[28], [29], [30], [31], [32], [33], [34], [35]],
        'X': [[47]] + [[47 + n, 0] for n in range(1, 32)],
        'G': [[38], [18], [40, 12, 13], [43], [44]],
        'Q': [[36], [18], [39]],
        'V': [[20], [19], [21]],
        'R': [[22], [23]],
        'H': [[24], [25]],
    }
    data = b''
    for kind, items in m.items():
        body = bytes([len(items)])
        for item in items:
            body += bytes([len(item)] + item)
        size = len(body)
        data += kind.encode() + (bytes([size]) if size < 128 else bytes([0x80 | size >> 8, size & 0xFF])) + body
    open(OUT + 'game_menu.bin', 'wb').write(data)


def midi(path, notes):
    track = b''
    for note in notes:
        track += bytes([0, 0x90, note, 0x40]) + bytes([0x60, 0x80, note, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    open(OUT + path, 'wb').write(data)


def main():
    for n, (w, h, colour) in IMAGES.items():
        flat('i%d.png' % n, w, h, colour)
    png('i9.png', 160, 231, tile_colour)
    flat('l1', 100, 40, (200, 30, 30))
    records('f.bin', frames())
    layers = [[0] * 64 for _ in range(3)]
    for layer, tile in ((0, 1), (1, 2), (1, 3), (2, 4)):
        layers[layer][tile // 8] |= 1 << tile % 8
    records('t.bin', layers)
    grids = []
    for i in range(5):
        recs, cols, nrows = world(i)
        grids.append((cols, nrows))
        records('w%d.bin' % i, recs)
    records('ms.bin', missions(grids))
    menus()
    for i, notes in enumerate(([60, 64, 67], [62, 65, 69], [55, 59, 62], [64, 63, 64], [72, 76, 79, 84], [60, 72])):
        midi('%d.mid' % i, notes)


main()
