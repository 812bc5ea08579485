-- Rows for the widget tests, on top of src/main/sql/widget_database.sql. Days are this machine's
-- local days, so the rows are always about today.
INSERT INTO device_owner (user_id) VALUES ('u-1');
INSERT INTO profiles (id, tile_look) VALUES ('u-1', NULL);
INSERT INTO task_lists (id, name, accent, position) VALUES ('l-home', 'Home', 'moss', 1);
INSERT INTO tasks (id, list_id, title, status, priority, due_date, created_at)
  VALUES ('t-1', 'l-home', 'Buy milk', 'todo', 'high', date('now', 'localtime'), '2026-01-01T08:00:00.000Z');
INSERT INTO tasks (id, list_id, title, status, priority, due_date, created_at)
  VALUES ('t-2', 'l-home', 'Call the plumber', 'todo', 'low', date('now', 'localtime', '+2 days'), '2026-01-02T08:00:00.000Z');
INSERT INTO notes (id, title, body, is_pinned, updated_at)
  VALUES ('n-1', 'Shopping', '- [ ] Milk' || char(10) || '- [ ] Bread' || char(10) || '- [x] Eggs', 1, '2026-12-01T08:00:00.000Z');
INSERT INTO notes (id, title, body, is_pinned, updated_at)
  VALUES ('n-2', 'Ideas', 'A garden bench by the pond.', 1, '2026-12-02T08:00:00.000Z');
INSERT INTO widget_summary (kind, day, data) VALUES ('meta', '',
  json_object('v', 1, 'from', date('now', 'localtime', '-7 days'), 'to', date('now', 'localtime', '+30 days')));
INSERT INTO widget_summary (kind, day, data) VALUES ('event', date('now', 'localtime'),
  json_object('t', 'Dentist', 'o', 'calendar', 'c', 'loch', 's', 1380, 'n', 1439,
    'ms', (strftime('%s', date('now', 'localtime') || ' 23:00', 'utc') * 1000), 'lk', json_array('hatch', 60)));
INSERT INTO widget_summary (kind, day, data) VALUES ('event', date('now', 'localtime', '+1 day'),
  json_object('t', 'Team lunch', 'o', 'calendar', 'c', 'gorse', 's', 720, 'n', 780,
    'ms', (strftime('%s', date('now', 'localtime', '+1 day') || ' 12:00', 'utc') * 1000)));
INSERT INTO widget_summary (kind, day, data) VALUES ('routine', date('now', 'localtime'),
  json_object('id', 'r-1', 't', 'Evening stretch', 's', 1410, 'len', 15));
