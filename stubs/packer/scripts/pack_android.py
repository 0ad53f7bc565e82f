"""Stand-in for the packer's pack_android.py (see packer.py). Without --keep-code it is the
rewrite: each code module of the version is written to <out>/<m>.patched.bin as its image (with
mods: replaced by --mod-exefs files, --mod-patches IPS patches applied), with <m>.changed.tsv, the
runs where its code differs from the game's, then its key is written, last. With
--keep-code it is the pack step: the keys must be there, the shader library is copied in and
pack.tsv is written. A mods build (--modules) writes a whole pack at once."""
import argparse
import hashlib
import os
import re
import shutil
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import packer  # noqa: E402

p = argparse.ArgumentParser()
p.add_argument("--prepare-reuse")
p.add_argument("dump")
p.add_argument("--version", required=True)
p.add_argument("--out", required=True)
p.add_argument("--code-only", action="store_true")
p.add_argument("--optional-shaders", action="store_true")
p.add_argument("--keep-code", action="store_true")
p.add_argument("-j")
p.add_argument("--in-process", action="store_true")
p.add_argument("--program")
p.add_argument("--shader-cache")
p.add_argument("--shader-pkg")
p.add_argument("--made-by", default="")
p.add_argument("--modules")
p.add_argument("--mod-patches", action="append", default=[])
p.add_argument("--mod-exefs", action="append", default=[])
a = p.parse_args()
title = os.environ.get("DM_GAME", "")
if not os.path.isdir(a.dump):
    packer.fail("the stand-in packer reads folder dumps only, not " + a.dump)
found = packer.modules(a.dump, a.version, a.program)
if "main" not in found:
    packer.fail("the dump has no exefs/main for version " + a.version)
os.makedirs(a.out, exist_ok=True)


def lz4_block(src):
    """Decodes an LZ4 block: sequences of a token, literals, and a match (two bytes back, then
    its length), the last one without a match."""
    out, at = bytearray(), 0

    def length(n):
        nonlocal at
        if n == 15:
            while src[at] == 255:
                n, at = n + 255, at + 1
            n, at = n + src[at], at + 1
        return n

    while at < len(src):
        token, at = src[at], at + 1
        n = length(token >> 4)
        out += src[at:at + n]
        at += n
        if at < len(src):
            back, at = src[at] | src[at + 1] << 8, at + 2
            for _ in range(length(token & 15) + 4):
                out.append(out[-back])
    return bytes(out)


def image(path, segments=3):
    """An NSO's image: its text, rodata and data segments (or the first of them) at their memory
    offsets, each stored or LZ4-compressed as its bit of the header's flags says."""
    with open(path, "rb") as f:
        nso = f.read()
    out = bytearray()
    for i in range(segments):
        at, mem, size = struct.unpack_from("<III", nso, 0x10 + 0x10 * i)
        if nso[12] >> i & 1:
            segment = lz4_block(nso[at:at + struct.unpack_from("<I", nso, 0x60 + 4 * i)[0]])
        else:
            segment = nso[at:at + size]
        out.extend(bytes(max(0, mem + size - len(out))))
        out[mem:mem + len(segment)] = segment
    return bytes(out)


def runs(data, code):
    """The changed.tsv lines: hex offset and length of each run of whole words where the image
    differs from the game's code."""
    lines, start = [], None
    for at in range(0, len(code) + 4, 4):
        differs = at < len(code) and data[at:at + 4] != code[at:at + 4]
        if differs and start is None:
            start = at
        elif not differs and start is not None:
            lines.append("%x\t%x\n" % (start, at - start))
            start = None
    return "".join(lines)


def ips(data, patch):
    """Applies an IPS patch: PATCH, records (3-byte offset, 2-byte size, bytes; size 0 for a run
    of one byte), EOF. Its offsets count from the start of the NSO file, whose header the image
    lacks."""
    with open(patch, "rb") as f:
        p = f.read()
    if p[:5] != b"PATCH":
        packer.fail("%s is not an IPS patch" % patch)
    data, at = bytearray(data), 5
    while at < len(p) and p[at:at + 3] != b"EOF":
        off, size = int.from_bytes(p[at:at + 3], "big") - 0x100, int.from_bytes(p[at + 3:at + 5], "big")
        if size:
            chunk, at = p[at + 5:at + 5 + size], at + 5 + size
        else:
            chunk, at = p[at + 7:at + 8] * int.from_bytes(p[at + 5:at + 7], "big"), at + 8
        data.extend(b"\0" * max(0, off + len(chunk) - len(data)))
        data[off:off + len(chunk)] = chunk
    return bytes(data)


def rewrite():
    exe = dict(spec.split("=", 1) for spec in a.mod_exefs)
    patches = [spec.split("=", 1) for spec in a.mod_patches]
    names = a.modules.split(",") if a.modules else list(found)
    for i, m in enumerate(names):
        if m not in found:
            packer.fail("the dump has no module " + m)
        print("stage: rewriting " + m)
        data = image(exe.get(m, found[m]))
        for target, path in patches:
            if target == m:
                data = ips(data, path)
        with open(os.path.join(a.out, m + ".patched.bin"), "wb") as f:
            f.write(data)
        build = "# BUILD_ID\t%s\n" % packer.build_id(found[m])[:32]
        with open(os.path.join(a.out, m + ".fixups.tsv"), "w") as f:
            f.write(build)
        with open(os.path.join(a.out, m + ".changed.tsv"), "w") as f:
            f.write(build + runs(data, image(found[m], 1)))
        with open(os.path.join(a.out, m + ".android.key"), "w") as f:
            f.write(hashlib.sha256(data).hexdigest() + " target=android\n")
        packer.progress("code", i + 1, len(names))
    tsv = os.path.join(packer.game_dir(title), "game.tsv")
    rows = "modules\t%s\n" % " ".join(names)
    if os.environ.get("DM_GAMES_FIRST") == "1":
        os.makedirs(os.path.dirname(tsv), exist_ok=True)
        if not os.path.isfile(tsv):
            with open(tsv, "w") as f:
                f.write(rows)
    if os.path.isfile(tsv):
        shutil.copyfile(tsv, os.path.join(a.out, "game.tsv"))
    return names


def pack(names):
    for m in names:
        if not os.path.isfile(os.path.join(a.out, m + ".android.key")):
            print("[RED] %s.android.key is missing: the code is rewritten again" % m)
            sys.exit(3)
    lib = os.path.join(a.shader_cache or "", "v-" + packer.CHAIN)
    dest = os.path.join(a.out, "shaders", "v-" + packer.CHAIN)
    if os.path.isfile(os.path.join(lib, "dmsh_vk.lib")):
        if os.path.realpath(lib) != os.path.realpath(dest):
            print("stage: copying the shader library")
            os.makedirs(dest, exist_ok=True)
            for name in ("dmsh_vk.lib", "inputs.tsv"):
                if os.path.isfile(os.path.join(lib, name)):
                    shutil.copyfile(os.path.join(lib, name), os.path.join(dest, name))
    elif not a.optional_shaders:
        packer.fail("no shader library in " + lib)
    game = packer.table(os.path.join(packer.game_dir(title), "game.tsv"))
    rom = os.path.relpath(packer.romfs(a.dump, a.version), a.dump).replace(os.sep, "/")
    lines = ["format\t1", "target\tandroid", "title_id\t" + title, "name\t" + game.get("name", title),
             "version\t" + a.version, "romfs\t" + rom, "modules\t" + " ".join(names), "shaders\tshaders"]
    lines += ["build\t%s=%s" % (m, packer.build_id(found[m])[:32]) for m in names]
    lines += ["source_build\t%s=%s" % (m, packer.build_id(found[m])[:32]) for m in names]
    lines += ["packer\t" + packer.COMMIT, "made_by\t" + a.made_by]
    if a.program:
        lines.append("program\t" + a.program)
    # Each dlc/<add-on title id>/ folder is an add-on: its newest version's folder, by its id.
    dlc = os.path.join(a.dump, "dlc")
    for d in sorted(os.listdir(dlc)) if os.path.isdir(dlc) else []:
        versions = sorted((v for v in os.listdir(os.path.join(dlc, d)) if v.isdigit()), key=int)
        if re.fullmatch("[0-9A-Fa-f]{16}", d) and versions:
            lines.append("aoc\t%d\tdlc/%s/%s" % (int(d, 16) & 0xFFF, d, versions[-1]))
    with open(os.path.join(a.out, "pack.tsv.tmp"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")
    os.replace(os.path.join(a.out, "pack.tsv.tmp"), os.path.join(a.out, "pack.tsv"))
    packer.progress("pack-mb", 1, 1)


if a.keep_code:
    pack(packer.table(os.path.join(a.out, "pack.tsv")).get("modules", "").split()
         or [m for m in found if os.path.isfile(os.path.join(a.out, m + ".patched.bin"))])
else:
    done = rewrite()
    if a.modules:
        pack(done)
