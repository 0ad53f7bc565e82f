"""Stand-in for the packer's shader wrapper (see scripts/packer.py). Arguments: reuse store (or
""), the app's APK, then vk_android_build.py's own arguments, which it runs in this process."""
import os
import runpy
import sys

script = os.path.join(os.path.dirname(os.path.abspath(__file__)), "vk_android_build.py")
sys.argv = [script] + sys.argv[3:]
runpy.run_path(script, run_name="__main__")
