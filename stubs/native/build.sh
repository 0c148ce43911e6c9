#!/bin/sh
# Stand-in build: compiles stubs/native/P7CAPIJNICtrl.c (on OpenSSL) into
# <target>/native/libP7CAPIJNICtrl.so and makes a small key store in <target>/store if absent.
# Usage: sh stubs/native/build.sh JAVA_HOME TARGET_DIR
set -e
jdk=$1
out=$2
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/native/libP7CAPIJNICtrl.so" "$(dirname "$0")/P7CAPIJNICtrl.c" -lcrypto

# store MY: one PEM a subject, its certificate followed by its private key
if [ ! -d "$out/store/MY" ]; then
  mkdir -p "$out/store/MY"
  serial=1001
  for who in Alice Bob; do
    lower=$(echo "$who" | tr 'A-Z' 'a-z')
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -set_serial $serial \
      -subj "/C=TW/O=Test Agency/CN=$who" \
      -addext "subjectAltName=email:$lower@example.com,DNS:$lower.example.com,DNS:$lower-id" \
      -addext "keyUsage=critical,digitalSignature,keyEncipherment" \
      -keyout "$out/store/$lower.key" -out "$out/store/$lower.crt" 2>/dev/null
    cat "$out/store/$lower.crt" "$out/store/$lower.key" > "$out/store/MY/$lower.pem"
    rm "$out/store/$lower.crt" "$out/store/$lower.key"
    serial=$((serial + 1))
  done
fi
