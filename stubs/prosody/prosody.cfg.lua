-- Prosody setup for the chat server on this machine (stubs/): loopback only, plain auth, one virtual host.
-- prosody.sh writes it into .prosody/ (not tracked) with @DIR@ set to that folder, and starts or stops it there.
run_as_root = true
daemonize = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "presence"; "message"; "iq" }
modules_disabled = { "s2s"; "tls"; "http" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "galdarix.local"
