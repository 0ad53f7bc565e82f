#!/bin/sh
# Builds the stand-ins in stubs/ for the tests and the start command: each JNI library with gcc
# and the JDK's headers into $1/native (on java.library.path), and the assets they need into
# $1/assets. Run by the Maven build; $1 is the build directory (target).
set -e
out=$1
here=$(dirname "$0")
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out/native" "$out/assets"
jni() { # jni NAME SOURCE [LIBS...]: builds lib$NAME.so from stubs/jni/SOURCE
    name=$1; src=$2; shift 2
    gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$name.so" "$here/jni/$src" "$@"
}
# The NCZ inflater's stand-in, handing on to Debian's libzstd.
jni nximport_zstd nximport_zstd.c -lzstd
# The game host's stand-in: built once, copied under each name Native.load asks for; Profile
# curates no title, so that is the generic pair alone.
jni nxhost_generic nxhost.c
cp "$out/native/libnxhost_generic.so" "$out/native/libnxlaunch_generic.so"
# The packer engine's stand-in, and the packer tree it runs, zipped into the asset PackNative
# unpacks (scripts/, dm/).
jni nxpack nxpack.c
mkdir -p "$out/assets/pack"
python3 - "$here/packer" "$out/assets/pack/tools.zip" <<'PY'
import os, sys, zipfile
with zipfile.ZipFile(sys.argv[2], "w", zipfile.ZIP_DEFLATED) as z:
    for root, dirs, files in os.walk(sys.argv[1]):
        dirs[:] = sorted(d for d in dirs if d != "__pycache__")
        for name in sorted(files):
            path = os.path.join(root, name)
            z.write(path, os.path.relpath(path, sys.argv[1]))
PY
# The bundled GPU drivers ThorProfile installs on the dual-screen handheld, as stand-ins (GPU
# drivers are the device's part): each archive in the form GpuDriver.install takes, a meta.json
# naming the driver and a libvulkan_freedreno.so, both saying that they hold no driver.
mkdir -p "$out/assets/thor"
python3 - "$out/assets/thor" <<'PY'
import json, os, sys, zipfile
for asset, name in (("turnip", "Turnip_944ddb8_aw"), ("turnip-plain", "Turnip_944ddb8"),
                    ("turnip-oq", "Turnip_944ddb8_aw_oqnowfi"), ("turnip-sparse", "Turnip_944ddb8_aw_sparse"),
                    ("turnip-r3", "Mesa_Turnip_v27.0.0-20261117-r3")):
    said = "Stand-in for the bundled GPU driver %s (GPU drivers are the device's part): no driver." % name
    with zipfile.ZipFile(os.path.join(sys.argv[1], asset + ".zip"), "w") as z:
        z.writestr("meta.json", json.dumps({"name": name, "description": said}) + "\n")
        z.writestr("libvulkan_freedreno.so", said + "\n")
PY
