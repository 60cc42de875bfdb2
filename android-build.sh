#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): fetches Capacitor's Android library from npm and the AARs and jars that
# its source needs from Maven Central, unzips their classes into target/classes, and builds target/resources.ap_
# and the R classes with aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
LIBS="androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0 androidx.activity:activity:1.9.2
androidx.core:core:1.15.0 androidx.fragment:fragment:1.8.4 androidx.coordinatorlayout:coordinatorlayout:1.2.0
androidx.webkit:webkit:1.12.1 androidx.annotation:annotation-experimental:1.4.1 androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.2 androidx.lifecycle:lifecycle-livedata-core:2.6.2
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.arch.core:core-runtime:2.2.0
androidx.savedstate:savedstate:1.2.1 androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.customview:customview:1.0.0 androidx.cursoradapter:cursoradapter:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
androidx.loader:loader:1.0.0 androidx.viewpager:viewpager:1.0.0 androidx.interpolator:interpolator:1.0.0
androidx.tracing:tracing:1.2.0 androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.3.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
org.apache.cordova:framework:10.1.1 androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.annotation:annotation-jvm:1.8.1:jar androidx.collection:collection-jvm:1.4.2:jar
androidx.lifecycle:lifecycle-common:2.6.2:jar androidx.arch.core:core-common:2.2.0:jar
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar org.robolectric:android-all:14-robolectric-10818077:jar"
mkdir -p $T/libs $T/classes $T/res $T/assets $T/generated-sources/r

if [ ! -d $T/capacitor ]; then
  (cd $T && npm pack -q @capacitor/android@7.6.10 >/dev/null && mkdir capacitor && tar xzf capacitor-android-7.6.10.tgz -C capacitor)
fi

# Maven resolves AARs' own dependencies as jars, which fails, so each library is copied alone.
items=""
for lib in $LIBS; do
  IFS=: read -r g a v t <<<"$lib"
  items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type></artifactItem>"
done
cat >$T/fetch.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>
<packaging>pom</packaging><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>
<configuration><outputDirectory>libs</outputDirectory><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>
POM
mvn -B -q -f $T/fetch.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy

res=(-S src/main/res -S $T/capacitor/package/capacitor/src/main/res)
packages=
for f in $T/libs/*; do
  name=$(basename "$f"); name=${name%.*}
  case $f in
    *android-all*) ;;
    *.jar) unzip -qo "$f" -d $T/classes ;;
    *.aar)
      rm -rf $T/aar && mkdir -p $T/aar && unzip -qo "$f" -d $T/aar
      unzip -qo $T/aar/classes.jar -d $T/classes
      package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/AndroidManifest.xml)
      if [ -d $T/aar/res ]; then
        rm -rf "$T/res/$name" && cp -r $T/aar/res "$T/res/$name"
        # aapt 1 does not read the <id name="x"/> shorthand.
        find "$T/res/$name" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$T/res/$name")
        packages+="${packages:+:}$package"
      fi ;;
  esac
done

cp -r src/main/assets/. $T/capacitor/package/capacitor/src/main/assets/. $T/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
  -I $T/libs/android-all-14-robolectric-10818077.jar -F $T/resources.ap_ -m -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
