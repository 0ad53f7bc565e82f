"""Stand-in for the packer's shader_sample.py (see scripts/packer.py): checks whether an older
shader library (--old) still holds this app's shaders by comparing a sample of its entries with
the shaders of the dump (--romfs; a key's file comes from the game's shader_map.tsv): the first
--first keys, then keys spread over the rest, --n in all. A "translation" is a shader's bytes as
they are. When none differs, the library is kept: it is written as the pack's
shaders/v-<chain>/dmsh_vk.lib with this chain and runtime, with inputs.tsv, and
sampled-keep.json says kept (exit 0); otherwise sampled-keep.json says not kept (exit 10).
Progress lines "sample: i/n checked, d differ" and a last "sampled keep: " line go to the log.
Arguments: --game --pack --old --abi --same-abis --inputs --work --romfs --main --n --first."""
import argparse
import json
import os
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../../scripts"))
import packer  # noqa: E402
from shader_layer import read_library  # noqa: E402

p = argparse.ArgumentParser()
for name in ("--game", "--pack", "--old", "--abi", "--same-abis", "--inputs", "--work", "--romfs", "--main"):
    p.add_argument(name, default="")
p.add_argument("--n", type=int, default=300)
p.add_argument("--first", type=int, default=200)
a = p.parse_args()

old = read_library(a.old)
if old is None or old[0]["game"].upper() != a.game.upper() \
        or old[0]["runtime"] not in [a.abi] + a.same_abis.split():
    print("sampled keep: not kept, %s is not a library of this game and translator" % a.old)
    sys.exit(11)
blobs = old[1]
keys = sorted(blobs)
rest = keys[a.first:]
step = max(1, len(rest) // max(1, a.n - a.first))
sample = (keys[:a.first] + rest[::step])[:a.n]
sources = {}
for line in open(os.path.join(packer.game_dir(a.game), "shader_map.tsv"), encoding="utf-8"):
    row = line.rstrip("\n").split("\t")
    if len(row) > 4 and row[4].startswith("romfs/"):
        sources[row[0][:-4] if row[0].endswith(".bin") else row[0]] = row[4][len("romfs/"):].split("#")[0]
differ = 0
for i, key in enumerate(sample):
    path = os.path.join(a.romfs, sources.get(key, ""))
    if key not in sources or not os.path.isfile(path) or open(path, "rb").read() != blobs[key]:
        differ += 1
    print("sample: %d/%d checked, %d differ" % (i + 1, len(sample), differ))
out = os.path.join(a.pack, "shaders", "v-" + packer.CHAIN)
os.makedirs(out, exist_ok=True)
kept = differ == 0 and len(sample) > 0
if kept:
    with open(os.path.join(out, "inputs.tsv"), "w") as f:
        f.write("# kept after a sample of %s\ngame\t%s\ninputs\t%s\n" % (a.old, a.game, a.inputs))
    packer.write_library(os.path.join(out, "dmsh_vk.lib"), a.game, a.inputs, blobs)
with open(os.path.join(out, "sampled-keep.json.tmp"), "w") as f:
    json.dump({"game": a.game, "old": a.old, "kept": kept, "checked": len(sample), "differ": differ},
              f, ensure_ascii=False)
os.replace(os.path.join(out, "sampled-keep.json.tmp"), os.path.join(out, "sampled-keep.json"))
print("sampled keep: %s, %d shaders checked, %d differ" % ("kept" if kept else "not kept", len(sample), differ))
sys.exit(0 if kept else 10)
