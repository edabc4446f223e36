-- Prosody (Debian package prosody) for the notifier's XMPP dispatcher on this machine only: clients on
-- 127.0.0.1:5222, no server-to-server links, no TLS (no certificate), plain login on the loopback.
-- Used by prosody.sh; the data (the accounts) stay in /tmp/kingle-prosody.
data_path = "/tmp/kingle-prosody"
pidfile = "/tmp/kingle-prosody/prosody.pid"
certificates = "/tmp/kingle-prosody"
run_as_root = true
prosody_user = "root"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "/tmp/kingle-prosody/prosody.log" }

VirtualHost "localhost"
