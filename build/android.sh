#!/usr/bin/env bash
# The Android steps of the Maven build (called by maven-antrun-plugin from pom.xml):
#   res CLASSPATH               merge the AARs' classes, run aapt for R and the resource APK
#   compile CLASSPATH KOTLINC_CP  compile Kotlin (with kotlin-android-extensions), then Java
#   test-compile CLASSPATH      compile the tests
# maven-dependency-plugin copied the AARs into target/aar/.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
t=$base/target
mode=$1 cp=$2

case $mode in
res)
  rm -rf "$t/aar-classes" "$t/generated-sources/r" && mkdir -p "$t/aar-classes" "$t/generated-sources/r" "$t/assets"
  res=() packages=()
  for aar in "$t"/aar/*.aar; do
    dir=${aar%.aar} && rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && unzip -qo "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$t/aar-classes" && unzip -qo "$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
  mkdir -p "$t/test-classes/com/android/tools"
  cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.pelvedor.virtualdress
EOF
  ;;
compile)
  plugin=$(tr ':' '\n' <<< "$3" | grep 'kotlin-android-extensions-' | head -n1)
  mkdir -p "$t/classes"
  java -cp "$3" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -Xskip-metadata-version-check \
    -Xnullability-annotations=@android.annotation:ignore -jvm-target 11 -cp "$cp:$t/aar-classes" -d "$t/classes" -Xplugin="$plugin" \
    -P plugin:org.jetbrains.kotlin.android:package=com.pelvedor.virtualdress \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$base/src/main/res/layout" \
    src/main/java "$t/generated-sources/r"
  javac -nowarn -encoding UTF-8 -d "$t/classes" -cp "$t/classes:$cp:$t/aar-classes" \
    $(find src/main/java "$t/generated-sources/r" -name '*.java')
  ;;
test-compile)
  mkdir -p "$t/test-classes"
  javac -nowarn -encoding UTF-8 -d "$t/test-classes" -cp "$cp:$t/aar-classes" $(find src/test/java -name '*.java')
  ;;
esac
