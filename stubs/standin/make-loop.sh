#!/bin/bash
# Made loop.mp3 once (kept in git, 40 KB): a 5 s arpeggio of sine tones (10 notes of 0.5 s,
# 44.1 kHz mono 16-bit PCM) encoded by Debian's lame at 64 kbps CBR, without a Xing/Info frame
# so the file loops cleanly. Needs python3 and lame (apt-get install -y lame).
set -euo pipefail
cd "$(dirname "$0")"
python3 - <<'PY'
import math, struct
sr = 44100
out = bytearray()
for f in [220.0, 277.18, 329.63, 440.0, 329.63, 277.18, 246.94, 293.66, 369.99, 493.88]:
    n = int(sr * 0.5)
    for i in range(n):
        env = min(1.0, i / 800.0, (n - i) / 800.0)
        s = 0.35 * math.sin(2 * math.pi * f * i / sr) + 0.1 * math.sin(4 * math.pi * f * i / sr)
        out += struct.pack('<h', int(env * s * 32767))
open('/tmp/standin-tone.raw', 'wb').write(out)
PY
lame -r -s 44.1 --bitwidth 16 --signed --little-endian -m m -b 64 --cbr -t --quiet \
  /tmp/standin-tone.raw loop.mp3
rm -f /tmp/standin-tone.raw
