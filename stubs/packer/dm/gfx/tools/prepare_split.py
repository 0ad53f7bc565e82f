"""Stand-in for the packer's split wrapper (see scripts/packer.py). Arguments: workers, reuse
store (or ""), the split script's name, then the split's own arguments; the stand-in runs the
split once, in this process."""
import os
import runpy
import sys

here = os.path.dirname(os.path.abspath(__file__))
name = sys.argv[3]
script = os.path.join(here, name)
if not os.path.isfile(script):
    script = os.path.join(here, "../../../scripts", name)
sys.argv = [script] + sys.argv[4:]
runpy.run_path(script, run_name="__main__")
