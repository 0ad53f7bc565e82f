"""Stand-in for the packer's shader_seed.py (see scripts/packer.py): queues the game's starter
set as requests of the layer, so the build that follows makes them. Each key of --first (a
shader_first.tsv, key in the first field) is looked up in the shader_map.tsv beside it, and the
shader's file in --romfs becomes <root>/req/<key>.code, then <key>.ctl. Arguments: --game --root
--first --romfs --main."""
import argparse
import os

p = argparse.ArgumentParser()
p.add_argument("--game", required=True)
p.add_argument("--root", required=True)
p.add_argument("--first", required=True)
p.add_argument("--romfs", required=True)
p.add_argument("--main")
a = p.parse_args()


def rows(path):
    if not os.path.isfile(path):
        return []
    return [line.rstrip("\n").split("\t") for line in open(path, encoding="utf-8")
            if line.strip() and not line.startswith("#")]


def key(field):
    return field.strip()[:-4] if field.strip().endswith(".bin") else field.strip()


sources = {key(r[0]): r[4].split("#")[0] for r in rows(os.path.join(os.path.dirname(a.first), "shader_map.tsv"))
           if len(r) > 4 and r[4].startswith("romfs/")}
req = os.path.join(a.root, "req")
os.makedirs(req, exist_ok=True)
first = [key(r[0]) for r in rows(a.first)]
queued = 0
for k in first:
    path = os.path.join(a.romfs, sources[k][len("romfs/"):]) if k in sources else ""
    if not os.path.isfile(path):
        continue
    with open(path, "rb") as f, open(os.path.join(req, k + ".code"), "wb") as out:
        out.write(f.read())
    with open(os.path.join(req, k + ".ctl"), "w") as ctl:
        ctl.write("seed\n")
    queued += 1
print("seed: %d of the %d shaders of the starter set queued" % (queued, len(first)))
