-- Schema of a key database; each key's SQL file holds its rows. Build: see the README.

CREATE TABLE entity (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, other_name TEXT, has_images INTEGER NOT NULL DEFAULT 0,
  thumbnail_path TEXT, has_fact_sheet INTEGER NOT NULL DEFAULT 0, fact_sheet_path TEXT);
CREATE TABLE feature (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, feature_type INTEGER NOT NULL, group_id INTEGER,
  include_in_best INTEGER NOT NULL DEFAULT 0, units TEXT, has_images INTEGER NOT NULL DEFAULT 0,
  has_fact_sheet INTEGER NOT NULL DEFAULT 0, fact_sheet_path TEXT);
CREATE TABLE state (_id INTEGER PRIMARY KEY, feature_id INTEGER, name TEXT NOT NULL, has_images INTEGER NOT NULL DEFAULT 0,
  thumbnail_path TEXT, has_fact_sheet INTEGER NOT NULL DEFAULT 0, fact_sheet_path TEXT);
CREATE TABLE normal_score (_id INTEGER PRIMARY KEY, entity_id INTEGER NOT NULL, feature_id INTEGER NOT NULL,
  state_id INTEGER, value INTEGER NOT NULL);
CREATE TABLE numeric_score (_id INTEGER PRIMARY KEY, entity_id INTEGER NOT NULL, feature_id INTEGER NOT NULL,
  value INTEGER NOT NULL, normal_min REAL, normal_max REAL, outside_min REAL, outside_max REAL);
CREATE TABLE dependency_score (_id INTEGER PRIMARY KEY, state_id INTEGER NOT NULL, feature_id INTEGER NOT NULL,
  value INTEGER NOT NULL);
CREATE TABLE entity_image (_id INTEGER PRIMARY KEY, entity_id INTEGER NOT NULL, filename TEXT NOT NULL, caption TEXT);
CREATE TABLE feature_image (_id INTEGER PRIMARY KEY, feature_id INTEGER NOT NULL, filename TEXT NOT NULL, caption TEXT);
CREATE TABLE state_image (_id INTEGER PRIMARY KEY, state_id INTEGER NOT NULL, filename TEXT NOT NULL, caption TEXT);
