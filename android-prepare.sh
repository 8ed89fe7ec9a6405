#!/bin/bash
# Called by exec-maven-plugin in generate-sources: android-prepare.sh <basedir> <builddir>
# Unpacks the AARs onto the class path and compiles the resources with aapt into R and resources.ap_.
set -euo pipefail
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

# 0. unzip each copied foo.aar into folder foo/
for f in "$T"/aars/*.aar "$T"/aars-test/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
done

# 1. AAR code -> class path: classes.jar (+ libs/*.jar) of each unpacked AAR
extract() { # <dir with one sub-folder per aar> <destination>
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
extract "$T/aars" "$T/classes"
extract "$T/aars-test" "$T/test-classes"

# 2. resources: app res first (highest priority), then every AAR's res as overlay
RES=(-S "$B/src/main/res")
PKGS=()
for d in "$T"/aars/*/; do
  # Play services 17 pulls AndroidX 1.0.0 = support 28.0.0 renamed: same resource names, so
  # compile only the support twins' res (androidx.core vs support-compat clash in aapt otherwise)
  case "$(basename "$d")" in androidx.*) ;; *)
    if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES+=(-S "${d}res"); fi ;;
  esac
  # library R class needed when the library has resources or references any (non-empty R.txt)
  if [ -s "${d}R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
mkdir -p "$T/generated-sources/r" "$B/src/main/assets"
echo "[android-prepare] --extra-packages $EXTRA"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES[@]}" \
  -A "$B/src/main/assets" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
