#!/usr/bin/env bash
# Build step (generate-sources): copies the sources less build/exclude.txt, explodes the AARs,
# and makes R classes and target/resources.ap_ with Debian's aapt2.
set -euo pipefail
T=target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/src-main $T/generated-sources/r $T/res-zip
mkdir -p $T/src-main $T/generated-sources/r $T/res-zip $T/aar-x
cp -r src/main/java/. $T/src-main/
grep -v '^\s*\(#\|$\)' build/exclude.txt | while read -r f; do rm -f "$T/src-main/com/torrivio/player/$f"; done
main_cp=(); test_cp=(); pkgs=()
for scope in main test; do
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$T/aar-x/$n
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; (cd "$d" && jar xf "$(realpath ../../../"$aar")")
      # android:lStar is newer than framework-res (API 29): keep the styleable field under a local attr
      [ -d "$d/res" ] && { grep -rl "android:lStar" "$d/res" || true; } | xargs -r sed -i \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' -e 's|android:lStar|android_lStar|g'
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      if [ $scope = main ]; then main_cp+=("$(realpath "$j")"); else test_cp+=("$(realpath "$j")"); fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o $T/res-zip/$n.zip
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  done
done
app_res=()
if [ -d src/main/res ]; then aapt2 compile --dir src/main/res -o $T/res-zip/zz-app.zip; app_res=(-R $T/res-zip/zz-app.zip); fi
lib_res=()
for z in $T/res-zip/*.zip; do [ "$z" = $T/res-zip/zz-app.zip ] || lib_res+=(-R "$z"); done
aapt2 link -I $FW --manifest src/main/AndroidManifest.xml "${lib_res[@]}" "${app_res[@]}" --auto-add-overlay \
  --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  --min-sdk-version 26 --target-sdk-version 34 -o $T/resources.ap_
(IFS=:; echo -n "${main_cp[*]}") > $T/aar-main.cp
(IFS=:; echo -n "${test_cp[*]}") > $T/aar-test.cp
(IFS=,; echo -n "${main_cp[*]},${test_cp[*]}") > $T/aar-all.csv
