#!/bin/sh
# Starts Prosody (Debian package prosody) in the background with prosody.cfg.lua beside this file: clients on
# 127.0.0.1:5222, host localhost, the notifier's sender notify (password notify) and the receiver alice
# (password alice). Stop it with: kill $(cat /tmp/kingle-prosody/prosody.pid)
set -e
cd "$(dirname "$0")"
mkdir -p /tmp/kingle-prosody
prosodyctl --config prosody.cfg.lua register notify localhost notify
prosodyctl --config prosody.cfg.lua register alice localhost alice
prosody --config prosody.cfg.lua -D
