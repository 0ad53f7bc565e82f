"""Stand-in for the packer's split of an imported build (see packer.py): the shader split, then
the build's shader tables in its games folder ($DM_GAMES_DIR/<title>): shader_map.tsv and the
rows shader_inputs (the tables' identity) and shader_total in game.tsv."""
import hashlib
import os
import sys

here = os.path.dirname(os.path.abspath(__file__))
sys.path[:0] = [here, os.path.join(here, "../dm/gfx/tools")]
import packer  # noqa: E402
import shader_split  # noqa: E402

found = shader_split.split(sys.argv[1:])
games = packer.game_dir(os.environ.get("DM_GAME", ""))
os.makedirs(games, exist_ok=True)
with open(sys.argv[4], "rb") as f:
    table = f.read()
with open(os.path.join(games, "shader_map.tsv"), "wb") as f:
    f.write(table)
tsv = os.path.join(games, "game.tsv")
rows = [line for line in (open(tsv).read().splitlines() if os.path.isfile(tsv) else [])
        if not line.startswith(("shader_inputs\t", "shader_total\t"))]
rows += ["shader_inputs\t" + hashlib.sha256(table).hexdigest()[:16], "shader_total\t%d" % len(found)]
with open(tsv, "w") as f:
    f.write("\n".join(rows) + "\n")
