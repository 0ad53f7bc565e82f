"""Stand-in for the packer's Vulkan shader build (see scripts/packer.py): "translates" each
shader of the split's pkg/ (or the keys given) by taking its bytes as they are, records a result
per shader in $DMSH_VK_RESULTS, and writes the library <lib>/v-<chain>/dmsh_vk.lib in the app's
header layout with inputs.tsv beside it. Arguments: --target vulkan, pkg, lib, [keys...]."""
import json
import os
import struct
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../../scripts"))
import packer  # noqa: E402

args = sys.argv[1:]
if args[:2] != ["--target", "vulkan"]:
    packer.fail("the stand-in builds only --target vulkan")
pkg, lib, keys = args[2], args[3], args[4:]
keys = keys or sorted(k for k in os.listdir(pkg) if len(k) == 16)
title = os.environ.get("DM_GAME", "")
inputs = packer.table(os.path.join(packer.game_dir(title), "game.tsv")).get("shader_inputs", "")
results = os.environ.get("DMSH_VK_RESULTS", "")
if results:
    os.makedirs(results, exist_ok=True)
blobs, missing = {}, 0
for i, key in enumerate(keys):
    path = os.path.join(pkg, key)
    ok = os.path.isfile(path)
    if ok:
        with open(path, "rb") as f:
            blobs[key] = f.read()
    else:
        missing += 1
    if results:
        body = json.dumps({"st": "ok" if ok else "missing", "key": key, "err": "" if ok else "not in pkg"}).encode()
        with open(os.path.join(results, key + ".r"), "wb") as f:
            f.write(b"DMVKRES1" + struct.pack("<I", len(body)) + body)
    packer.progress("translate", i + 1, len(keys))
if missing and os.environ.get("DMSH_VK_REQUIRE_ALL") == "1":
    packer.fail("%d of %d shaders are not in the split" % (missing, len(keys)))
out = os.path.join(lib, "v-" + packer.CHAIN)
os.makedirs(out, exist_ok=True)
print("progress: library 0/1")
packer.write_library(os.path.join(out, "dmsh_vk.lib"), title, inputs, blobs)
with open(os.path.join(out, "inputs.tsv"), "w") as f:
    f.write("# written by the shader build\ngame\t%s\ninputs\t%s\n" % (title, inputs))
print("progress: library 1/1")
