{"version":"1.0.0","black":[],"minVersion":"1.0.0","content":"当前版本","publish":"2026-12-16","url":"http://127.0.0.1:8765/app/dsales.apk"}
