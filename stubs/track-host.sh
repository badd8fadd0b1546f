#!/bin/sh
# Stand-in for the track host: serves the short audio files in stubs/tracks over HTTP on this
# machine's loopback, at the port that the playlists' arrays name (http://localhost:8765/).
# python3's http.server does the serving.
cd "$(dirname "$0")/tracks" || exit 1
exec python3 -m http.server 8765 --bind 127.0.0.1
