#!/usr/bin/env bash
# Starts Music Quiz in MicroEmulator's window: ./run.sh [music folder]
# The phone's drives c: and e: are the folders phone/.microemulator/filesystem/c: and e:, and the
# music folder given becomes the phone's c:/Music. Record stores (settings, language) stay in phone/.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
fs=phone/.microemulator/filesystem
mkdir -p "$fs/c:" "$fs/e:"
if [ -n "$1" ]; then
  if [ -L "$fs/c:/Music" ]; then rm "$fs/c:/Music"; fi
  ln -s "$(cd "$1" && pwd)" "$fs/c:/Music"
fi
exec java -Duser.home="$PWD/phone" ${LOCALE:+-Dmicroedition.locale=$LOCALE} \
  -cp "target/stubs:target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem --resizableDevice 240 320 \
  --propertiesjad src/main/resources/MusicQuiz.jad --appclassloader system --quit \
  com.sonyericsson.musicquiz.MusicQuiz
