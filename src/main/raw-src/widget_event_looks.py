#!/usr/bin/env python3
"""Makes res/raw/widget_event_looks, the table EventLooks.parse reads.

"SNL1\n", one header line (styles|colours|strengths), then one 31-byte record for each
(style, event colour, strength, widget stone): a flag byte (bit 0 dot, bit 1 ring, bit 2
edge), five light colours, five dark colours (background, stripes, title, meta, accent).
The colours are the stones' own, read from WidgetColours.java.
Run from the project's root: python3 src/main/raw-src/widget_event_looks.py
"""
import re

SOURCE = 'src/main/java/app/privimex/android/widget/WidgetColours.java'
TARGET = 'src/main/res/raw/widget_event_looks'
STYLES = ['tint', 'hatch', 'outline', 'ghost']
FLAGS = {'tint': 4, 'hatch': 4, 'outline': 2, 'ghost': 1}
STRENGTHS = [40, 60, 80, 100]

java = open(SOURCE).read()
constants = {'WHITE': -1, 'BLACK': -16777216, 'INK': int(re.search(r'INK = (0x\w+)', java).group(1), 16) - (1 << 32)}
names = re.findall(r'"(\w+)"', re.search(r'NAMES = \{(.*?)\};', java, re.S).group(1))
stones = {}
for name, dark, rest in re.findall(r'new Stone\("(\w+)", (true|false), ([^)]*)\)', java):
    values = [constants[v] if v in constants else int(v) for v in rest.replace(' ', '').split(',')]
    # fill, on, line, well, done, doneOn, muted, glass, tint, lookLine, edge
    stones[(name, dark == 'true')] = values


def mix(over, fraction, under):
    out = 0
    for shift in (16, 8, 0):
        fore, back = (over >> shift) & 0xff, (under >> shift) & 0xff
        out |= (round(fore * fraction + back * (1 - fraction)) & 0xff) << shift
    return out


def colours(colour, strength, stone, dark):
    own, ground = stones[(colour, dark)], stones[(stone, dark)]
    background = mix(own[0], strength / 100, ground[0])
    words = own[1] if strength >= 80 else ground[1]
    return [background, own[2], words, words, own[2]]


out = bytearray(('SNL1\n%s|%s|%s\n' % (','.join(STYLES), ','.join(names),
                                       ','.join(map(str, STRENGTHS)))).encode())
for style in STYLES:
    for colour in names:
        for strength in STRENGTHS:
            for stone in names:
                out.append(FLAGS[style])
                for dark in (False, True):
                    for rgb in colours(colour, strength, stone, dark):
                        out += (rgb & 0xffffff).to_bytes(3, 'big')
open(TARGET, 'wb').write(out)
