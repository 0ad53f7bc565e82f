"""Stand-in for the packer's shader_layer.py (see scripts/packer.py): builds the shaders a game
asked for while playing into its layer. The requests are <root>/req/<key>.ctl with the shader's
code in <key>.code; "building" one takes its code as it is into <root>/lib/v-<chain>/dmsh_vk.lib
(the app's header layout, the game's title in the header). A request without code is recorded in
failed.txt. With --kept, requests the kept library holds are left to it; with --verify as well,
their code is compared with the kept library's: equal ones go to verified.txt, others are built,
and verify.json counts both. The run stops adding once the library would pass --max-bytes, and
ends with a "timing: " line. Arguments: --game --root --build --max-bytes [--kept [--verify]]
[--verify-batch --xlate-batch] [--live --batch]."""
import argparse
import json
import os
import struct
import sys
import time

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../../scripts"))
import packer  # noqa: E402


def read_library(path):
    """(header names, {key: blob}) of a library in the app's layout, or None."""
    try:
        with open(path, "rb") as f:
            data = f.read()
    except OSError:
        return None
    if len(data) < 128 or struct.unpack_from("<II", data) != (0x4B56534D, 1):
        return None

    def name(at):
        return data[at:at + 16].split(b"\0")[0].decode("ascii")

    count, table = struct.unpack_from("<II", data, 72)
    blob, = struct.unpack_from("<Q", data, 96)
    blobs = {}
    for i in range(count):
        key, at, size = struct.unpack_from("<QQQ", data, table + 64 * i)
        blobs["%016x" % key] = data[blob + at:blob + at + size]
    return {"chain": name(8), "runtime": name(24), "game": name(40), "inputs": name(56)}, blobs


def keys_in(path):
    if not os.path.isfile(path):
        return set()
    return {line.strip() for line in open(path) if len(line.strip()) == 16}


def write_keys(path, keys):
    with open(path + ".tmp", "w") as f:
        f.write("".join(k + "\n" for k in sorted(keys)))
    os.replace(path + ".tmp", path)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--game", required=True)
    p.add_argument("--root", required=True)
    p.add_argument("--build", action="store_true")
    p.add_argument("--max-bytes", type=int, default=2 << 30)
    p.add_argument("--kept")
    p.add_argument("--verify", action="store_true")
    p.add_argument("--verify-batch", type=int, default=0)
    p.add_argument("--xlate-batch", type=int, default=0)
    p.add_argument("--live", action="store_true")
    p.add_argument("--batch", type=int, default=0)
    a = p.parse_args()
    started = time.time()
    out = os.path.join(a.root, "lib", "v-" + packer.CHAIN)
    os.makedirs(out, exist_ok=True)
    lib = os.path.join(out, "dmsh_vk.lib")
    header, blobs = read_library(lib) or ({}, {})
    failed = keys_in(os.path.join(out, "failed.txt"))
    verified = keys_in(os.path.join(out, "verified.txt"))
    kept = (read_library(os.path.join(a.kept, "dmsh_vk.lib")) or ({}, {}))[1] if a.kept else {}
    req = os.path.join(a.root, "req")
    asked = sorted(n[:16] for n in (os.listdir(req) if os.path.isdir(req) else [])
                   if n.endswith(".ctl") and len(n) == 20)
    counts_path = os.path.join(out, "verify.json")
    counts = json.load(open(counts_path)) if os.path.isfile(counts_path) else {"verified": 0, "mismatched": 0}
    size = os.path.getsize(lib) if os.path.isfile(lib) else 128
    built = checked = lost = 0
    for key in asked:
        if key in blobs or key in failed or key in verified:
            continue
        code_path = os.path.join(req, key + ".code")
        code = open(code_path, "rb").read() if os.path.isfile(code_path) else b""
        if key in kept:
            if not a.verify or (a.verify_batch and checked >= a.verify_batch):
                continue
            checked += 1
            if kept[key] == code:
                verified.add(key)
                counts["verified"] += 1
                continue
            counts["mismatched"] += 1
        if a.batch and built >= a.batch:
            continue
        if not code:
            failed.add(key)
            lost += 1
            continue
        if size + 64 + len(code) > a.max_bytes:
            print("layer: the library would pass --max-bytes %d, the rest waits" % a.max_bytes)
            break
        blobs[key] = code
        size += 64 + len(code)
        built += 1
    if built:
        packer.write_library(lib, a.game, header.get("inputs", ""), blobs)
    write_keys(os.path.join(out, "failed.txt"), failed)
    write_keys(os.path.join(out, "verified.txt"), verified)
    if a.verify:
        with open(counts_path + ".tmp", "w") as f:
            json.dump(counts, f)
        os.replace(counts_path + ".tmp", counts_path)
    print("timing: %d built, %d verified, %d failed in %.1f s"
          % (built, checked, lost, time.time() - started))


if __name__ == "__main__":
    main()
