#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources from labels.txt and levels.txt beside this file.

Run from anywhere: python3 src/main/data/make.py. Layouts: ResInfo.bin and ConditionExpr.bin as
GameCanvas reads them (runCommand, evalConditions), packs "/N" as MathUtil.openPack reads them, sprites
as Sprite.load, "/FL12" as Resources.load. The art and sound are missing: every image is blank.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'resources')
be16 = lambda *v: b''.join(struct.pack('>h', x) for x in v)
le16 = lambda *v: b''.join(struct.pack('<H', x & 0xFFFF) for x in v)


def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def pack(entries):
    """u16 entry count, one s32 length per entry, then the entries (all big-endian)."""
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>i', len(e)) for e in entries) + b''.join(entries)


def sprite(modules, palettes=5, frames=261, anims=72):
    """Frame f is module f % modules at the anchor; animation a is frame a for one tick."""
    d = be16(palettes, len(modules)) + b''.join(be16(w, h) for w, h in modules)
    d += be16(frames) + b''.join(be16(1, f % len(modules), 0, 0, 0) for f in range(frames))
    return d + be16(anims) + b''.join(be16(1, a, 1) for a in range(anims))


# Text: labels.txt holds "index<TAB>text" lines; each string is followed by one dropped byte.
labels = []
for line in open(os.path.join(HERE, 'labels.txt'), encoding='utf-8'):
    i, t = line.rstrip('\n').split('\t', 1)
    assert int(i) == len(labels), i
    labels.append(t.encode('utf-8') + b'\n')
offsets, n = [], 0
for s in labels[:-1]:
    n += len(s)
    offsets.append(n)
text, lut = b''.join(labels), le16(len(labels), *offsets)

# Level scripts: command id, a word never read, then the fields (see levels.txt).
LISTS = {0, 1, 2, 3, 4, 5, 6, 11, 12, 13, 18, 20}
FIELDS = {7: 'S.........', 8: 'S..........', 14: '..', 15: '....S.', 16: '....', 19: '....SSS',
          21: '....S.....', 22: '....', 23: 'S......'}
scripts, names, levels, rewards, at = [], {}, {}, [], {}
for line in open(os.path.join(HERE, 'levels.txt'), encoding='utf-8'):
    w = line.split('#')[0].split()
    if not w:
        continue
    if w[0] in ('script', 'map'):
        names[w[0] + w[1]] = len(scripts)
        scripts.append(b'')
        continue
    if w[0] == 'levels':
        for r in w[2:]:
            a, b = (r.split('-') + [r])[:2]
            for L in range(int(a), int(b) + 1):
                levels[L] = names['script' + w[1]]
        continue
    if w[0] == 'rewards':
        rewards += [[int(x) for x in r.split(':')] for r in w[1:]]
        continue
    cmd, v = int(w[0]), [int(x) for x in w[1:]]
    if cmd in LISTS:
        v = [len(v)] + v
    elif cmd in FIELDS:
        f = FIELDS[cmd]
        v = v + [0] * (f.count('.') - len(v))
        v = [0 if c == 'S' else v.pop(0) for c in f]
    else:
        v = [len(v)] + v
    if cmd == 20:
        at[len(scripts) - 1] = len(scripts[-1]) + 38    # its 17th value: the reward
    scripts[-1] += le16(cmd, 0, *v)
assert sorted(levels) == list(range(86))
for L, r in rewards:                                # the level gets a copy of its script with its reward
    s = scripts[levels[L]]
    scripts.append(s[:at[levels[L]]] + le16(r) + s[at[levels[L]] + 2:])
    levels[L] = len(scripts) - 1

# ResInfo.bin: 159 records (type, slot, condition, mask BE32, pack, entry); packs as made below.
ALWAYS, NEVER, STORY = 0, 1, 2                       # conditions, see COND
GEN, BG, FONT = 0, 1, 2                              # sprite entries of pack "/3"
rec = [(2, 0, NEVER, 0, 0, 0)] * 159                 # type 2: runCommand and clearSlot do nothing
def spr(r, slot, entry=GEN, mask=1, cond=ALWAYS):
    rec[r] = (1, slot, cond, mask, 3, entry)
rec[0] = (3, 0, ALWAYS, 0, 0, 0)                     # tables: pack "/0" entries 0-2
for r, slot in [(1, 3), (4, 16), (5, 21), (7, 29), (8, 34), (9, 6), (10, 7), (21, 18), (22, 19), (23, 20),
                (31, 28), (38, 27), (154, 22)]:
    spr(r, slot)
for r, slot in [(2, 15), (3, 0), (6, 33)]:
    spr(r, slot, mask=0)                             # the code builds these palettes itself
spr(32, 4, mask=3)
spr(20, 17, FONT, 3)                                 # before the text, which measures with it
spr(30, 31, FONT, 3)
for k in range(7):                                   # backgrounds 8 + slot; 12 and 13 also HUD art
    spr(11 + k, 8 + k, BG, 1, ALWAYS if k in (4, 5) else NEVER)
for k in range(4):
    spr(26 + k, 23 + k, mask=0, cond=NEVER)         # map art, built by the stage screen
spr(33, 30, cond=NEVER)
spr(34, 35, cond=NEVER)
spr(35, 32, mask=3, cond=NEVER)
rec[25] = (12, 0, NEVER, 0, 1, 0)                    # text: pack "/1", offsets in "/2"
for L in range(86):
    rec[39 + L] = (8, 0, NEVER, 0, 4, levels[L])
for s in range(7):
    rec[125 + s] = (9, 0, NEVER, 0, 4, names['map%d' % s])
rec[134] = (14, 0, STORY, 0, 0, 0)                   # the slot's music: stageMusic[4 + slot]
rec[155] = (7, 0, ALWAYS, 0, 0, 0)                   # setMusicOn(true), last step of every level load
for k in range(7):
    rec[147 + k] = (11, k, NEVER, 0, 5, 0)           # sound clips 0-6, loaded at start-up
write('ResInfo.bin', b''.join(struct.pack('>BBBIBB', *r) for r in rec))

# ConditionExpr.bin: always; never; story slot 0-3; slot 4-6; any slot (two alternatives).
COND = bytes([0xFE, 0xFF, 0xFF, 2, 0, 0, 0, 0x0F, 0xFE, 0xFF, 2, 0, 0, 0, 0x70, 0xFE, 0xFF,
              2, 0, 0, 0, 0x0F, 0xFE, 2, 0, 0, 0, 0x70, 0xFE, 0xFF])
assert len(COND) == 30
write('ConditionExpr.bin', COND)

modules = [(16, 16)] * 64
write('0', pack([b'', b'', b'']))
write('1', pack([text]))
write('2', pack([lut]))
write('3', pack([sprite(modules), sprite(modules[:1] + [(240, 304)] + modules[2:]),
                 sprite([(8, 12)] * 189, frames=189)]))
write('4', pack(scripts))
write('5', pack([b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\0\xff\x2f\0']))


def png(w, h):
    """A white 8-bit grey image."""
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = (b'\0' + b'\xff' * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
write('net', png(240, 320))
write('wsht', png(240, 320))

# FL12: a blank 13x12 glyph for each character above 1071 in the code's own string literals.
CJK = '了你关到卡块完成数方时粉绿色蓝赢输连锁间黄！：'
write('FL12', struct.pack('>H', len(CJK)) + b''.join(struct.pack('>H', ord(c)) + bytes(24) for c in sorted(CJK)))
