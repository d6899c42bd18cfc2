#!/usr/bin/env python3
"""Writes src/main/resources/data/stage<N>.dat (N = 1..10, 31) in the format of the stage data
spec (records: header, terrain, objects, actors, pickups, mines), checks
each stage against the rules Level.java reads, and prints a summary. Standard library only.

Maps are drawn in 3x3-cell blocks, one character per block; a ring of border blocks is added.
Block (i, j) of a map string covers cells x = 3+3i..5+3i, y = 3+3j..5+3j.
Actor lists are strings of "x,y" or "x,y>px,py" (a second patrol point)."""
import os
import struct
from collections import deque

# char -> (tile id, walkable)
TILES = {'.': (2, 1), '=': (5, 1), '+': (96, 1), ',': (21, 1), ';': (23, 1), '_': (37, 1),
         ':': (60, 1), '#': (30, 0), 'H': (31, 0), 'W': (33, 0), '~': (116, 0), 'b': (29, 0),
         'X': (36, 1)}  # X: the stage 3 barrier block (its middle column is set to 34)
SQUAD, ENEMY, CIV, ROBOT, GUARD = range(5)
NAMES = ['squad', 'enemies', 'civilians', 'robots', 'guards']
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources',
                   'data')


def pts(spec):
    r = []
    for tok in spec.split():
        a, _, b = tok.partition('>')
        x, y = map(int, a.split(','))
        px, py = map(int, b.split(',')) if b else (-1, -1)
        r.append((x, y, px, py))
    return r


class Stage:
    def __init__(self, n, rows, ammo, trigger, target=None, alt=0):
        assert len(set(map(len, rows))) == 1, 'stage %d: rows differ in length' % n
        self.n, self.ammo, self.alt = n, ammo, alt
        self.trigger, self.target = trigger, target
        self.W, self.H = (len(rows[0]) + 2) * 3, (len(rows) + 2) * 3
        self.ter = [[0] * self.H for _ in range(self.W)]
        for x in range(self.W):
            for y in range(self.H):
                i, j = x // 3 - 1, y // 3 - 1
                c = rows[j][i] if 0 <= i < len(rows[0]) and 0 <= j < len(rows) else 'b'
                t, w = TILES[c]
                self.ter[x][y] = t | (0x400 if w else 0)
        self.obj, self.things = {}, {}
        self.actors, self.pickups, self.mines = [], [], []
        self.reserved = {trigger} | ({target} if target else set())
        self.areas = []  # (name, start cells, goal cells)

    def walk(self, x, y):
        return 0 <= x < self.W and 0 <= y < self.H and self.ter[x][y] & 0x400

    def put(self, x, y, what, item=False):
        assert self.walk(x, y), 'stage %d: %s at (%d,%d) not on walkable ground' % (self.n, what, x, y)
        assert (x, y) not in self.things, 'stage %d: %s at (%d,%d) on %s' % (
            self.n, what, x, y, self.things.get((x, y)))
        assert item or (x, y) not in self.reserved, 'stage %d: %s on reserved cell (%d,%d)' % (
            self.n, what, x, y)
        self.things[(x, y)] = what

    def add(self, group, kind, spec, weapon=0, flags=0):
        for x, y, px, py in pts(spec):
            slot = sum(1 for a in self.actors if a[0] == group)
            self.put(x, y, '%s[%d]' % (NAMES[group], slot))
            if px >= 0:
                assert self.walk(px, py), 'stage %d: patrol (%d,%d)' % (self.n, px, py)
            self.actors.append((group, kind, x, y, px, py, weapon, flags))

    def items(self, kind, spec, named=False):
        for x, y, _, _ in pts(spec):
            self.put(x, y, 'pickup%d' % kind, named)
            self.pickups.append((kind, x, y))

    def objs(self, value, spec):
        for x, y, _, _ in pts(spec):
            self.put(x, y, 'object%d' % value)
            self.obj[(x, y)] = value

    def mine(self, cells):
        for x, y in cells:
            self.put(x, y, 'mine')
            self.mines.append((x, y))

    def at(self, group, slot):
        return [a[2:4] for a in self.actors if a[0] == group][slot]

    def passable(self, x, y):
        return (self.walk(x, y) and self.ter[x][y] & 127 != 34 and (x, y) not in self.obj
                and (x, y) not in self.mines)

    def bfs(self, starts):
        dist = {s: 0 for s in starts}
        q = deque(starts)
        while q:
            x, y = q.popleft()
            for n in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1)):
                if n not in dist and self.passable(*n):
                    dist[n] = dist[(x, y)] + 1
                    q.append(n)
        return dist

    def check(self):
        squad = [(a[2], a[3]) for a in self.actors if a[0] == SQUAD]
        assert len(squad) == 4, 'stage %d: squad must have 4 entries' % self.n
        for (x, y), (u, v) in zip(squad, squad[1:]):
            assert abs(x - u) + abs(y - v) == 1, 'stage %d: squad not side by side' % self.n
        areas = self.areas or [('map', squad, [self.trigger] + ([self.target] if self.target else []))]
        seen = set()
        for name, starts, goals in areas:
            d = self.bfs(starts)
            for g in goals:
                assert g in d, 'stage %d: %s: %s unreachable' % (self.n, name, g)
            seen |= set(d)
        for a in self.actors + [(0, 0) + p[1:] + (-1, -1) for p in self.pickups]:
            assert (a[2], a[3]) in seen, 'stage %d: %s unreachable' % (self.n, self.things[a[2:4]])
            if a[4] >= 0:
                assert (a[4], a[5]) in seen, 'stage %d: patrol (%d,%d) unreachable' % ((self.n,) + a[4:6])
        for (x, y) in self.obj:
            assert any(n in seen for n in ((x + 1, y), (x - 1, y), (x, y + 1), (x, y - 1))), \
                'stage %d: object at (%d,%d) cannot be reached' % (self.n, x, y)
        return seen

    def write(self):
        def rec(data):
            return struct.pack('>i', len(data)) + data

        def shorts(v):
            return rec(struct.pack('>%dh' % len(v), *v))
        flat = lambda rows: [v for r in rows for v in r]
        objs = [self.obj.get((x, y), 0) for x in range(self.W) for y in range(self.H)]
        data = (shorts([self.W, self.H, self.alt] + self.ammo) + shorts(flat(self.ter)) +
                shorts(objs) + shorts(flat(self.actors)) + shorts(flat(self.pickups)) +
                shorts(flat(self.mines)))
        os.makedirs(OUT, exist_ok=True)
        with open(os.path.join(OUT, 'stage%d.dat' % self.n), 'wb') as f:
            f.write(data)
        return len(data)

    def summary(self, size, note=''):
        cnt = lambda g: [a for a in self.actors if a[0] == g]
        kinds = lambda g: ','.join('%dxk%d' % (sum(1 for a in cnt(g) if a[1] == k), k)
                                   for k in sorted({a[1] for a in cnt(g)}))
        vs = sum(1 for v in self.obj.values() if v >= 256)
        pk = {}
        for p in self.pickups:
            pk[p[0]] = pk.get(p[0], 0) + 1
        print('stage %d: %dx%d cells, %d bytes; squad at %s; exit %s%s' % (
            self.n, self.W, self.H, size, [a[2:4] for a in cnt(SQUAD)], self.trigger,
            ', target %s' % (self.target,) if self.target else ''))
        print('   enemies %d (%s), civilians %d (%d armed), robots %d, guards %d; pickups %s; '
              'mines %d; vehicles %d, consoles %d' % (
                  len(cnt(ENEMY)), kinds(ENEMY), len(cnt(CIV)),
                  sum(1 for a in cnt(CIV) if a[7] & 1), len(cnt(ROBOT)), len(cnt(GUARD)),
                  pk, len(self.mines), vs, len(self.obj) - vs))
        if note:
            print('   ' + note)


def squad(s, spec):
    s.add(SQUAD, 1, spec)


UZI, MINI, ROCK, CANNON = 90, 200, 8, 60


def stage1():
    s = Stage(1, ["#H.,=.,..#=.##", "##..=..H#.=.H#", "....=.....=...", "==============",
                  ".#H.=.~~.#=.#.", ".##.=.~~.H=.##", "....=.,,..=...", "==============",
                  "#H..=.#H#.=..,", "##,.=.##..=.,,"],
              [0, -1, -1, -1, -1, -1, -1], (19, 4))
    squad(s, "37,31 38,31 39,31 40,31")
    s.add(ENEMY, 4, "16,5 16,19>16,28 9,13 24,13>30,13 34,8>34,4 43,13 16,31 6,25 27,25>20,25 "
                    "34,19 44,25")
    s.objs(256, "19,10")
    s.objs(512, "31,28")
    s.objs(832, "8,21")
    s.items(0, "3,17 29,20 19,29")
    s.items(5, "38,8")
    return s, 'droids (kind 4) in enemy slots 0-10 on the road crossings'


def stage2():
    s = Stage(2, ["##,,.=.#H##.#=.,,#", "#H,,.=.#H#..#=..##", ".....=.......=....",
                  "==================", ".##..=.,,;;,.=.#H.", ".#H..=.,;~~;.=.##.",
                  ".....=.,;;;;.=....", ".##..=.,,,,,.=.#H.", "==================",
                  "#H#..=.##H..#=.,,,", "###..=.#H#..#=..,,", ",,...=......,=..,,"],
              [0, 0, -1, -1, -1, -1, -1], (51, 21))
    squad(s, "49,23 50,23 51,23 52,23")
    s.add(CIV, 2, "22,16>22,25 25,17 28,15 34,16 37,17>38,23 23,20 26,19 39,20 25,23 "
                  "31,22>34,22 36,24 29,26")
    s.add(CIV, 2, "24,16 27,21 30,24", 0, 1)  # 12-14: demonstrators that shoot back
    s.add(ENEMY, 1, "9,13>20,13 16,7 45,7 13,34>13,25 42,31 55,37", 0)
    s.add(ENEMY, 1, "20,37>20,28 46,37", 2)
    s.objs(576, "14,22")
    s.objs(768, "47,32")
    s.objs(320, "4,10")
    s.items(0, "53,5 31,10")
    s.items(5, "5,37")
    return s, 'civilians 0-11 at the square, 12-14 armed; enemies 6, 7 Uzi (hard only)'


STAGE3_MAP = [",,,.#H#..W###,,,.#", ",,,.#H#..W#_#.####", "..=....,.W...,###.",
              "##=.##.,.W.,..###.", "#H=.H#.,.W....###.", "..=....,.W..._._..",
              "==========........", "..=.,,,,.W........", "..=.#H#..WWW.WWWWW",
              "..=.,,,,..;W.,,...", "===========W..~~..", "..=..#H#..,W..~~..",
              "..=..#H#..,W......", "..=...=..,,W.#H#..", "..=...=.,,,W.#H#..",
              "..=...=....X......", "..=...=....W.,,...", "......=....W.,,..."]


def barrier(s):
    # terrain[37][49]: tile 34 (closed) on the only crossing of the fence; x = 37 above and below
    # stays closed for good, so the fence is crossed only there.
    for y in (48, 49, 50):
        s.ter[37][y] = 34 | 0x400


def stage3():
    s = Stage(3, STAGE3_MAP, [0, 0, -1, -1, -1, 4, -1], (4, 4), (50, 20))
    barrier(s)
    squad(s, "5,55 6,55 7,55 8,55")
    s.add(CIV, 2, "8,8>10,18 12,14 21,16>21,22 25,10 5,25>5,34 24,27 13,37 28,40>28,46 14,45 "
                  "28,52")
    s.add(CIV, 2, "40,9>33,21 41,10>40,27")  # 10, 11: the thieves, run to the gates
    # kind 3: stage 3 counts kind-1 deaths as the squad's
    s.add(ENEMY, 3, "34,20 34,24", 2)
    s.add(ENEMY, 3, "44,10 44,13", 2)  # 2, 3 chase the thieves
    s.add(ENEMY, 3, "54,20>54,24 42,24>36,24 38,16 42,30>52,30 39,45 52,52 36,13>42,4", 0)
    s.add(ENEMY, 3, "47,22", 2)  # 11, hard only
    s.objs(256, "26,33")
    s.objs(640, "8,40")
    s.objs(384, "46,25")
    s.objs(128, "41,13")
    s.items(4, "55,55")
    s.items(0, "52,41 4,30")
    s.items(5, "10,22")
    d = s.bfs([(5, 55)])
    alarm = min(v for (x, y), v in d.items() if x > 30 and y < 25)
    assert d[(50, 20)] - alarm >= 8, 'stage 3: alarm region too close to the target'
    assert (36, 49) in d and (38, 49) in d and (39, 50) in d
    s.reserved |= {(37, 49)}
    return s, ('alarm first met %d steps before the target; barrier (37,49) in the fence x 36-38, '
               'y 39-56, shortcut into the yard and the back gate' % (d[(50, 20)] - alarm))


def stage31():
    s = Stage(31, STAGE3_MAP, [0, 0, -1, -1, -1, 4, -1], (23, 42), (38, 7))
    barrier(s)
    squad(s, "47,23 48,23 49,23 50,23")
    s.items(6, "38,7", named=True)
    s.add(ENEMY, 1, "34,21 42,8>42,4 44,16 54,22>54,12 20,20 12,33>24,33 27,40 52,32", 2)
    s.add(CIV, 2, "8,8 25,10 13,37")
    s.objs(256, "26,35")
    s.objs(640, "8,40")
    s.items(0, "4,30 52,41")
    s.items(5, "10,22")
    return s, 'stage 3 map; the module (pickup 6) on the target'


def stage4():
    s = Stage(4, ["..=..,,,..=..,,,.", "..=.##H#..=.#H##.", "..=.##H#..=.#H##.",
                  "=================", ",,=.#H..,,=.,;;,.", ",,=.#H..;,=..;;..",
                  "..=.....,,=......", "=================", "..=.#H#.,.##_####",
                  "..=.#H#.,.#_____#", "..=....,,.#_##_##", "..=.~~~.,.#_##__#",
                  "..=.~~~.,.#__#__#", "..=......,#__#__#", "..=.,,,...#######"],
              [0, 0, UZI, -1, -1, 4, -1], (4, 4), (47, 39))
    squad(s, "4,7 5,7 6,7 7,7")
    s.add(CIV, 2, "37,30>47,30 41,31 44,31 48,31 37,36>37,42 38,41 40,44 50,38 26,20>26,16 "
                  "13,32 50,16")
    s.add(CIV, 2, "46,42")  # 11: the Doctor
    s.add(ENEMY, 1, "48,4 50,4 52,5 52,8 52,11 52,14 50,20 52,20", 2)
    s.add(ENEMY, 3, "6,44 9,47 14,46 18,45", 3)
    s.add(ENEMY, 1, "24,42 30,44", 4)
    s.add(ROBOT, 3, "40,22", 3)
    s.objs(448, "12,20")
    s.objs(960, "24,18")
    s.objs(128, "49,41")
    s.items(1, "28,10 20,25")
    s.items(0, "50,30")
    s.items(4, "8,37")
    s.items(5, "25,35")
    x, y = s.at(CIV, 11)
    assert 43 < x < 49 and y > 36, 'stage 4: the Doctor is not in the alarm region'
    return s, 'Doctor = civilians[11] at (46,42) in the alarm region; enemies 0-13, robot 0 at the edges'


def stage5():
    s = Stage(5, [",,;;.=.,," "~#H#..=.." "#H,,;;,,,", ",;;,.=..," "~#H#..=.#" "H#,;;;,,,",
                  ".....=..." "~.....=.." "..,,;,,..", "=========" "=========" "=========",
                  ".#H.,=.,," "~.#H#.=.#" "#.,,,~~,,", ".#H.,=.,," "~.#H#.=.#" "#.,,~~~,,",
                  ".....=..," "~.....=.." ",.,,,~,,,", ".....=.,," "~.H#..=.." ",.,,,,,.,",
                  "..#H.=.,," "~.H#..=.." "...,,,,..", "=========" "=========" "=========",
                  "..#H.=..," "~.#H..=.#" "H,,;;,.,,", "..##.=.,;" "~.#H..=.#" "#,;;;,,,,",
                  ",,..,=,;;" "~....,=.." ",,;;,,,,,"],
              [0, -1, UZI, MINI, -1, 2, -1], (81, 27))
    squad(s, "4,22 5,22 6,22 7,22")
    s.add(ENEMY, 4, "24,8 22,20>22,28 12,31 43,8 45,19>45,26 46,22 50,10 52,31 48,37 60,20 "
                    "62,14 66,7 70,12 78,20 78,23 70,30 64,36 76,34 82,16 82,37 56,4 33,38", 2)
    for k in (3, 8, 12, 16, 20):
        s.actors[4 + k] = s.actors[4 + k][:6] + (3, 0)
    s.objs(128, "68,16 79,34 68,24")  # kappa wave generators
    s.objs(896, "40,12")
    s.objs(320, "58,12")
    s.items(1, "14,6 46,33")
    s.items(2, "62,26 36,22")
    s.items(0, "20,36 55,22 80,6")
    s.items(5, "70,38")
    return s, '22 rebels (kind 4, Uzi / mini-gun), 3 generator consoles in the east'


def stage6():
    s = Stage(6, ["..=..,,;;,.W..#H#", "..=.#H#;;,.W.....", "..=.#H#,,..W.__..",
                  "============.....", "..=.,,,..,.W.#H#.", "..=.,,,..,.WWWWWW",
                  "..=......,.......", "=================", "..=.#H#.~~~.#H#..",
                  "..=.#H#.~~~.#H#..", "..=....,,,,......", "..=.#H#......#H#.",
                  "..=.#H#..,,..#H#.", "..=......,,......"],
              [0, -1, UZI, MINI, ROCK, 4, -1], (49, 42))
    squad(s, "4,43 5,43 6,43 7,43")
    s.add(ENEMY, 4, "45,10", 3)  # 0: Cezary, the leader
    s.add(ENEMY, 4, "40,5>40,12 50,8 42,14 51,16 24,8 33,12>20,12 12,20 30,20", 2)
    s.add(ENEMY, 4, "45,21>52,21 20,25 36,30 48,31", 3)
    s.add(ENEMY, 4, "27,36 52,38 20,34", 4)
    s.objs(128, "43,8")
    s.objs(384, "14,31")
    s.objs(512, "38,22")
    s.items(3, "50,14 26,30")
    s.items(2, "8,20")
    s.items(0, "40,42 12,7")
    s.items(5, "30,16")
    x, y = s.at(ENEMY, 0)
    assert 38 < x < 53 and y < 19, 'stage 6: the leader is not in the alarm region'
    return s, 'enemies[0] (Cezary) at (45,10) in the alarm region x 39-52, y < 19; 15 of the 16 to kill'


def stage7():
    s = Stage(7, ["..=...,,..=...", "..=.#H#,,.=#H.", "..=.#H#...=#H.", "==============",
                  "..=.,,..#H=...", "..=.,,..#H=.,,", "..=.....,.=.,,", "==============",
                  "..=..,,...=...", "WWWWWW.WWWWWWW", "......=.......", ".##H#.=.#H##..",
                  ".##H#.=.#H##..", "......=.......", "..~~..=..~~...", "..~~..=..~~...",
                  "......=.......", ".#H#..=..#H#..", ".#H#..=..#H#..", "......=.......",
                  "WWWW..=..WWWWW", ",,,,,,=,,,,,,,", ",,,#H,=.,,,,,,", ",,,#H,...,,,,,",
                  ",,,,,,..._,,,,", ",,;;;,,,,,,;;,"],
              [-1, -1, -1, -1, -1, -1, CANNON], (42, 15), (32, 76))
    squad(s, "4,4 5,4 6,4 7,4")
    s.items(7, "32,76", named=True)
    s.add(ENEMY, 1, "25,7 34,7>34,13 24,19 40,25>30,25 8,26 22,29 5,33>15,33 38,33 18,40 "
                    "38,43>24,43 22,47 6,49 40,49 20,58 28,61>38,61 15,64 27,64", 2)
    s.add(ENEMY, 3, "18,68 42,69 10,72>20,72 44,78", 3)
    s.add(ENEMY, 5, "28,73 36,79", 4)  # 21, 22 guard the antenna
    s.objs(768, "12,34")
    s.objs(896, "40,60")
    s.objs(128, "25,70")
    s.items(0, "4,36 44,52 26,66")
    s.items(5, "8,10 40,75")
    return s, 'antenna (pickup 7) on the target; enemies 21, 22 next to it; battle suits (cannon)'


def stage8():
    s = Stage(8, [",,,,;;,,,,;;,,,,,", ",,;,,,,;,,,,,,;,,", ".........,,......",
                  "=================", "..=.#H#..=.#H#...", "..=.#H#..=.#H#...",
                  "..=......=.......", "=================", "..=.#H#..=.#H#...",
                  "..=.#H#..=.#H#...", "..=..,,..=..,,...", "..=..;;..=..;;...",
                  "..=......=......."],
              [-1, 0, UZI, MINI, ROCK, 4, -1], (50, 20))
    s.reserved.add((42, 10))  # spawnCol, spawnRow
    squad(s, "40,13 41,13 42,13 43,13")
    s.mine([(x, 10) for x in range(6, 40, 2)])
    s.add(CIV, 2, "8,17>8,22 12,21 24,16 27,20>27,25 26,18 34,21 46,16 52,23 52,17 4,28 "
                  "12,32>24,32 25,28 30,33 34,28 46,30>46,38 52,32 20,38 36,38>44,38")
    s.add(ENEMY, 1, "8,4 20,5 30,4>36,4 45,6 52,4 14,7", 2)
    s.add(ENEMY, 3, "24,7 40,4", 3)
    s.objs(320, "16,26")
    s.objs(576, "48,27")
    s.items(0, "5,37 53,12")
    s.items(2, "22,41")
    s.items(3, "52,40")
    return s, 'mines on y=10, x 6-38 (the line ends at spawn cell (42,10)); enemies north of it'


def stage9():
    s = Stage(9, [",,,;;,,,=,,,;;,,,", ",#H#,,,.=.,#H#,,,", ",#H#...,=.,#H#.,,",
                  "....#H#H#H#H#....", ".............W...", ".............W...",
                  "+++++++++++++++++", ".................", ",,,#H#,,=,,#H#,,,",
                  ",,,#H#,,=,,#H#,,,", ",;;,,,,,=,,,,;;,,", ",,,,,,,,=,,,,,,,,"],
              [-1, -1, UZI, MINI, ROCK, -1, -1], (50, 20))
    squad(s, "6,17 7,17 8,17 9,17")
    s.objs(960, " ".join('%d,22' % x for x in range(12, 46, 3)))  # the anti-g train
    s.add(ENEMY, 3, "30,6", 3)  # 0: stays
    s.add(ENEMY, 1, "4,4 28,4 52,4 4,38 28,38 52,38 16,4 40,4 16,38 40,38", 2)
    s.add(ENEMY, 2, "4,30 52,30 52,10 4,10", 3)
    s.items(1, "20,18 36,26")
    s.items(2, "30,16")
    s.items(3, "44,26")
    s.items(0, "12,26 48,12")
    return s, 'enemy 0 active; 1-14 held back (Level releases 2, 3, ... every 30 s)'


def stage10():
    fl = ["__:__:", "_##_#_", "______", "______", "_#__#_", "__:___"]
    rows = ['W'.join([f] * 4) for f in fl] + ['W' * 27]
    rows += ["____:_____:____:##H##H##H##", "__##___##____##H#H##H#H##H#",
             "___:_______:____##H##H##H##", "__##___:___##__#H#H##H#H##H", "____:_________:_##H##H##H##"]
    s = Stage(10, rows, [-1, -1, UZI, MINI, ROCK, 4, -1], (50, 20), (7, 4))
    tx = [7, 28, 49, 70]
    arrive = [[(t - 3 + e, 12) for e in range(4)] for t in tx]
    for a in arrive[1:] + [[(4 + e, 25) for e in range(4)]]:
        s.reserved |= set(a)
    s.reserved |= {(t, 4) for t in tx}
    squad(s, " ".join('%d,%d' % c for c in arrive[0]))
    s.reserved |= set(arrive[0])
    s.add(ENEMY, 1, "12,6 13,16>13,19 10,18 33,6 38,10 30,18>24,18 34,16 54,6 59,9 51,18 "
                    "56,16>61,16 47,7 75,6 80,9 72,18>66,18 77,16 68,7", 2)
    s.add(ENEMY, 3, "16,27 10,36>16,36 37,26 50,36", 3)
    s.add(ENEMY, 4, "40,28", 3)  # 21: Drago
    s.add(ENEMY, 4, "44,36", 4)  # 22: the Body
    s.add(CIV, 2, "30,35")  # the Doctor
    s.objs(128, "32,33 28,37")
    s.items(0, "18,4 39,20 60,4 82,20 4,37")
    s.items(2, "40,4")
    s.items(3, "61,20")
    s.items(5, "81,4")
    x, y = s.at(CIV, 0)
    assert 25 < x < 35 and 30 < y < 39, 'stage 10: the Doctor is not in the alarm region'
    doc = [(4 + e, 25) for e in range(4)]
    s.areas = [('floor %d' % k, a, [(tx[k], 4)]) for k, a in enumerate(arrive)]
    s.areas.append(('doctor area', doc, [(30, 34), (40, 28), (44, 36)]))
    for k, a in enumerate(arrive + [doc]):  # the five areas are walled off from each other
        d = s.bfs(a)
        assert not any(c in d for b in arrive + [doc] if b is not a for c in b), 'stage 10: joined'
    return s, 'floors x 3-20, 24-41, 45-62, 66-83 (y 3-20), walled; doctor area y 24-38'


def main():
    total = 0
    for make in (stage1, stage2, stage3, stage31, stage4, stage5, stage6, stage7, stage8, stage9,
                 stage10):
        s, note = make()
        s.check()
        size = s.write()
        total += size
        s.summary(size, note)
    print('wrote 11 files, %d bytes, to %s' % (total, os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
