-- The tables and columns of the app's database file that the widgets read (WidgetDatabase),
-- in their plainest form. Times are ISO 8601 text in UTC, such as 2026-12-16T08:00:00.000Z;
-- days are yyyy-MM-dd; flags are 0 or 1.

CREATE TABLE device_owner (user_id TEXT);

CREATE TABLE profiles (
  id TEXT PRIMARY KEY,
  tile_look TEXT,
  date_format TEXT
);

CREATE TABLE companion_settings (prefs TEXT);

CREATE TABLE widget_summary (
  id INTEGER PRIMARY KEY,
  kind TEXT,
  day TEXT,
  data TEXT
);

CREATE TABLE task_lists (
  id TEXT PRIMARY KEY,
  name TEXT,
  accent TEXT,
  position INTEGER,
  created_at TEXT
);

CREATE TABLE task_topics (
  name TEXT,
  accent TEXT,
  position INTEGER
);

CREATE TABLE task_settings (
  show_effort INTEGER,
  show_topics INTEGER,
  show_age INTEGER,
  matrix_important_from TEXT,
  matrix_urgent_days INTEGER,
  board_group TEXT,
  board_done_days INTEGER
);

CREATE TABLE tasks (
  id TEXT PRIMARY KEY,
  parent_id TEXT,
  list_id TEXT,
  title TEXT,
  details TEXT,
  status TEXT,
  priority TEXT,
  due_date TEXT,
  completed_at TEXT,
  created_at TEXT,
  position REAL,
  is_project INTEGER,
  subtask_ordered INTEGER,
  eisenhower TEXT,
  work_state TEXT,
  effort TEXT,
  category TEXT,
  topics TEXT
);

CREATE TABLE note_folders (
  id TEXT PRIMARY KEY,
  parent_id TEXT,
  name TEXT
);

CREATE TABLE notes (
  id TEXT PRIMARY KEY,
  folder_id TEXT,
  title TEXT,
  body TEXT,
  icon TEXT,
  accent TEXT,
  position REAL,
  is_pinned INTEGER,
  is_favorite INTEGER,
  is_archived INTEGER,
  created_at TEXT,
  updated_at TEXT
);

CREATE TABLE focus_sessions (
  id TEXT PRIMARY KEY,
  kind TEXT,
  started_at TEXT,
  planned_seconds INTEGER,
  paused_at TEXT,
  paused_seconds REAL,
  ended_at TEXT,
  completed INTEGER,
  task_id TEXT
);

CREATE TABLE dashboard_widgets (
  id TEXT PRIMARY KEY,
  dashboard_id TEXT,
  module_id TEXT,
  config TEXT,
  created_at TEXT
);
