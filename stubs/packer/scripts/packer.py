"""Stand-in for the packer's shared code (stubs/packer is the stand-in of the packer tree that
the app ships as assets/pack/tools.zip). The stand-in scripts do the file work that the app reads
afterwards, on a folder dump (base/, updates/<version>/): images of the code modules with their
keys and changed runs, the shader split's tables and pkg/, a shader library in the app's header
layout, pack.tsv. They translate no instructions."""
import hashlib
import os
import struct
import sys

REPO = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MODULES = ["rtld", "main", "sdk"] + ["subsdk%d" % i for i in range(10)]
CHAIN = "ffef6249a256"
RUNTIME = "4e5aa1485a71"
COMMIT = "3fe9a61002d0"


def fail(message, code=2):
    """The app takes the last "[RED] " line as the reason a tool stopped."""
    print("[RED] " + message)
    sys.exit(code)


def progress(kind, done, total, detail=""):
    print("progress: %s %d/%d%s" % (kind, done, total, " " + detail if detail else ""))


def version_dir(dump, version):
    """updates/<version> for an update, else base/ (or the dump itself when it is flat)."""
    if int(version) != 0:
        return os.path.join(dump, "updates", str(version))
    base = os.path.join(dump, "base")
    return base if os.path.isdir(base) or not os.path.isdir(os.path.join(dump, "exefs")) else dump


def exefs(dump, version, program=None):
    if program:
        return os.path.join(dump, "program", str(program), "exefs")
    own = os.path.join(version_dir(dump, version), "exefs")
    return own if os.path.isdir(own) else os.path.join(version_dir(dump, 0), "exefs")


def romfs(dump, version):
    """The version's romfs, or the base's when the update carries none."""
    own = os.path.join(version_dir(dump, version), "romfs")
    return own if os.path.isdir(own) and os.listdir(own) else os.path.join(version_dir(dump, 0), "romfs")


def build_id(path):
    """The 32-byte build id of an NSO, as 64 lower hex digits."""
    with open(path, "rb") as f:
        head = f.read(0x60)
    if len(head) < 0x60 or head[:4] != b"NSO0":
        fail("%s is not an NSO: the dump may be damaged" % path)
    return head[0x40:0x60].hex()


def modules(dump, version, program=None):
    """{module: path} of the code modules the version carries, in load order."""
    folder = exefs(dump, version, program)
    return {m: os.path.join(folder, m) for m in MODULES if os.path.isfile(os.path.join(folder, m))}


def game_dir(title):
    if os.environ.get("DM_GAMES_FIRST") == "1" and os.environ.get("DM_GAMES_DIR"):
        return os.path.join(os.environ["DM_GAMES_DIR"], title)
    return os.path.join(REPO, "dm", "games", title)


def table(path):
    """The first value of each key of a key<TAB>value file."""
    rows = {}
    if os.path.isfile(path):
        for line in open(path, encoding="utf-8"):
            key, _, value = line.rstrip("\n").partition("\t")
            if key and not key.startswith("#"):
                rows.setdefault(key, value)
    return rows


def fnv(text):
    """64-bit FNV-1a of a relative path: a shader's key, 16 hex digits."""
    h = 0xCBF29CE484222325
    for b in text.encode("utf-8"):
        h = ((h ^ b) * 0x100000001B3) & 0xFFFFFFFFFFFFFFFF
    return "%016x" % h


def shaders(romfs_dir):
    """(key, relative path, bytes) of each shader of a romfs: its files named *.spv."""
    found = []
    for root, _, files in os.walk(romfs_dir):
        for name in files:
            if name.endswith(".spv"):
                path = os.path.join(root, name)
                rel = os.path.relpath(path, romfs_dir).replace(os.sep, "/")
                with open(path, "rb") as f:
                    found.append((fnv(rel), rel, f.read()))
    return sorted(found)


def map_row(key, rel, data):
    return "%s.bin\t%d\t%s\t-\tromfs/%s#0\n" % (key, len(data), hashlib.sha256(data).hexdigest()[:16], rel)


def pad(text, size=16):
    return text.encode("ascii")[:size].ljust(size, b"\0")


def write_library(path, title, inputs, blobs):
    """A shader library in the header layout the app reads: 128-byte header (magic MSVK, format
    1, chain, runtime, game, inputs, table counts and offsets), 64-byte entries sorted by key
    (key, blob offset, blob size), then the blobs."""
    keys = sorted(blobs, key=lambda k: int(k, 16))
    table_off = 128
    blob_off = table_off + 64 * len(keys)
    entries, data = b"", b""
    for key in keys:
        entries += struct.pack("<QQQ", int(key, 16), len(data), len(blobs[key])).ljust(64, b"\0")
        data += blobs[key]
    head = struct.pack("<II", 0x4B56534D, 1) + pad(CHAIN) + pad(RUNTIME) + pad(title) + pad(inputs)
    head += struct.pack("<IIIIIIQQ", len(keys), table_off, 0, blob_off, 0, blob_off, blob_off, len(data))
    with open(path + ".tmp", "wb") as f:
        f.write(head.ljust(128, b"\0") + entries + data)
    os.replace(path + ".tmp", path)
