"""Stand-in for the packer's shader split (see scripts/packer.py): finds the shaders of a dump's
romfs (its *.spv files), copies each to pkg/<key> and lists it in shader_map.tsv; the facts and
pairs tables stay empty. A shader without the SPIR-V magic is damaged: it stops the split, or
with Try anyway (DM_SPLIT_INCOMPLETE=1) is left out. Arguments: romfs, exefs/main, pkg, shader_map.tsv, shader_facts.tsv,
shader_pairs.tsv, pso_pairs.tsv, then after an empty argument any captured compiler outputs."""
import os
import sys

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "../../../scripts"))
import packer  # noqa: E402

SPIRV = bytes.fromhex("03022307")


def split(argv):
    romfs, main, pkg, table, facts, pairs, pso = argv[:7]
    if not os.path.isdir(romfs):
        packer.fail("the dump has no romfs at " + romfs)
    packer.build_id(main)
    os.makedirs(pkg, exist_ok=True)
    found, damaged = [], []
    for key, rel, data in packer.shaders(romfs):
        (found if data[:4] == SPIRV else damaged).append((key, rel, data))
    for _, rel, _ in damaged:
        print("unreadable: %s: not SPIR-V" % rel)
    if damaged and os.environ.get("DM_SPLIT_INCOMPLETE") != "1":
        packer.fail("%d shader file(s) of the dump are damaged: %s" % (len(damaged), damaged[0][1]))
    rows = []
    for i, (key, rel, data) in enumerate(found):
        print("stage: reading " + rel)
        with open(os.path.join(pkg, key), "wb") as f:
            f.write(data)
        rows.append(packer.map_row(key, rel, data))
        packer.progress("archive-files", i + 1, len(found))
    with open(table, "w") as f:
        f.writelines(rows)
    for path in (facts, pairs, pso):
        open(path, "w").close()
    if os.environ.get("DM_SPLIT_SELECTED") == "1":
        with open(os.path.join(pkg, "selected.txt"), "w") as f:
            f.writelines(key + "\n" for key, _, _ in found)
    return found


if __name__ == "__main__":
    split(sys.argv[1:])
