#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources.
# $1 = basedir, $2 = target dir, $3 = framework-res.apk, $4 = the pom's not-yet and left-out lists (paths under src/main/java)
# 1. stages src/main/java into target/java-src, without the files those lists name;
# 2. unzips the AARs: classes onto target/classes (test-only AARs onto target/test-classes), res for aapt2;
# 3. aapt2 builds target/resources.ap_ and R for the app and every package the code or an AAR uses;
# 4. writes Robolectric's test_config.properties.
set -euo pipefail
BASE=$1; T=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}; NOTYET=${4:-}
APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)

rm -rf "$T/java-src" "$T/r-new"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/res-flat" "$T/r-new"
cp -a "$BASE/src/main/java" "$T/java-src"
for f in $NOTYET; do rm -f "$T/java-src/$f"; done

unpack() { # $1 aar file, $2 classes dest
  local n; n=$(basename "$1" .aar); local d="$T/aars/$n"
  mkdir -p "$d"; unzip -qq -o "$1" -d "$d" -x 'jni/*' 'lint.jar' 2>/dev/null || true
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    if [[ $n == library-2.1.4 ]]; then
      # MaterialEditText 2.1.4 extends the support library's AppCompat widgets; the androidx names
      # have the same length, so the class files are pointed at them in place.
      mkdir -p "$d/jetified" && unzip -q -o "$j" -d "$d/jetified"
      find "$d/jetified" -name '*.class' -exec perl -pi -e 's#android/support/v7/widget/#androidx/appcompat/widget/#g' {} +
      cp -r "$d/jetified/com" "$2/"
    else
      unzip -q -o "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true
    fi
  done
  return 0
}
# an AAR already unpacked into this build dir (and its res compiled) is left as it is
for a in "$T"/aar-main/*.aar; do [ -f "$a" ] && [ ! -d "$T/aars/$(basename "$a" .aar)" ] && unpack "$a" "$T/classes"; done
for a in "$T"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$T/aar-main/$(basename "$a")" ] && continue
  [ -d "$T/aars/$(basename "$a" .aar)" ] || unpack "$a" "$T/test-classes"
done

# androidx.cardview's R is checked in with numeric ids: keep them (stable ids), build that copy, make no other
STABLE="$T/stable-ids.txt"
awk -v pkg="$APP_PKG" '
  /public static final class [a-z]+ /{type=$5}
  type!="styleable" && /public static final int [A-Za-z_0-9]+ = [0-9]+;/{
    n=$5; if (type=="style") gsub("_",".",n)   # R turns the dots of style names into _
    gsub(";","",$7); printf "%s:%s/%s = 0x%08x\n", pkg, type, n, $7 }' \
  "$BASE/src/main/java/androidx/cardview/R.java" > "$STABLE"

LINK_ARGS=(); PKGS=()
for a in "$T"/aar-main/*.aar; do
  [ -f "$a" ] || continue
  n=$(basename "$a" .aar); d="$T/aars/$n"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # resources qualified for API 30 and later may name framework resources newer than framework-res 29
    if [ ! -f "$T/res-flat/$n.zip" ]; then
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
      aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    fi
    LINK_ARGS+=(-R "$T/res-flat/$n.zip")
  fi
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.cardview ] && PKGS+=("$p")
done
aapt2 compile --dir "$BASE/src/main/res" -o "$T/res-flat/app.zip"
LINK_ARGS+=(-R "$T/res-flat/app.zip")
# the packages whose R the code imports (or uses from inside the package)
PKGS+=(com.melbenex com.welvelix.common com.welvelix.common.ui com.welvelix.common.ui.thinklist
       com.welvelix.common.permissionguide com.welvelix.common.ui.umenglogin com.welvelix.common.appupdate
       com.welvelix.feedback)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt2 link -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${LINK_ARGS[@]}" --stable-ids "$STABLE" --extra-packages "$EXTRA" \
  --java "$T/r-new" -o "$T/resources.ap_"
# only an R that changed gets a new time stamp, so that javac (compile-r) compiles only those again
(cd "$T/r-new" && find . -name R.java) | while read -r f; do
  cmp -s "$T/r-new/$f" "$T/generated-sources/r/$f" || { mkdir -p "$(dirname "$T/generated-sources/r/$f")"; cp "$T/r-new/$f" "$T/generated-sources/r/$f"; }
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
