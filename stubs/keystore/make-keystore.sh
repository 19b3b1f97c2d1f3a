#!/usr/bin/env bash
# Stand-in for the host server's default key store: (re)creates keystore.jceks beside this script, with the
# aliases the default secret mappings name and new random passwords in .storepass and .keypass (entries').
set -euo pipefail
cd "$(dirname "$0")"

store=keystore.jceks
rm -f "$store" .storepass .keypass
password() { head -c 18 /dev/urandom | base64 | tr -d '/+='; }
storepass=$(password)
keypass=$(password)

# keytool warns on every call that JCEKS is proprietary: show its output only when it fails.
run() {
    local out
    if ! out=$(keytool "$@" 2>&1); then
        printf '%s\n' "$out" >&2
        exit 1
    fi
}

common=(-keystore "$store" -storetype JCEKS -storepass "$storepass" -keypass "$keypass")

keypair() { # alias, key algorithm, key size or curve option, signature algorithm
    run -genkeypair "${common[@]}" -alias "$1" -keyalg "$2" $3 -sigalg "$4" \
        -dname "CN=$1, O=Host stand-in" -validity 3650
}
secret() { # alias, algorithm, key size
    run -genseckey "${common[@]}" -alias "$1" -keyalg "$2" -keysize "$3"
}

keypair test RSA "-keysize 2048" SHA256withRSA
keypair rsajwtsigningkey RSA "-keysize 2048" SHA256withRSA
keypair selfserviceenctest RSA "-keysize 2048" SHA256withRSA
keypair es256test EC "-groupname secp256r1" SHA256withECDSA
keypair es384test EC "-groupname secp384r1" SHA384withECDSA
keypair es512test EC "-groupname secp521r1" SHA512withECDSA
secret hmacsigningtest HmacSHA256 256
secret directenctest AES 256

printf '%s\n' "$storepass" > .storepass
printf '%s\n' "$keypass" > .keypass
echo "Created $PWD/$store with $(keytool -list -keystore "$store" -storetype JCEKS -storepass "$storepass" 2>/dev/null | grep -c Entry) entries"
