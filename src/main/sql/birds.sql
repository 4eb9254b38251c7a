-- Garden Birds: the small sample key (key id 2, version 1).
-- Build: see the README (sqlite3 birds.db < birds.sql, then zip -j into assets/databases/birds.db.zip).
-- Scores are all 1 (common); no media, dependencies or numeric features.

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

-- Ids ascend in name order.
INSERT INTO entity VALUES (1, 'Blue tit', 'Cyanistes caeruleus', 0, NULL, 0, NULL);
INSERT INTO entity VALUES (2, 'Great tit', 'Parus major', 0, NULL, 0, NULL);
INSERT INTO entity VALUES (3, 'Robin', NULL, 0, NULL, 0, NULL);
INSERT INTO entity VALUES (4, 'Song thrush', NULL, 0, NULL, 0, NULL);

INSERT INTO feature VALUES (1, 'Colours', 3, NULL, 0, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (2, 'Breast', 1, 1, 1, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (3, 'Cap', 1, 1, 1, NULL, 0, 0, NULL);

INSERT INTO state VALUES (1, 2, 'Yellow', 0, NULL, 0, NULL);
INSERT INTO state VALUES (2, 2, 'Orange-red', 0, NULL, 0, NULL);
INSERT INTO state VALUES (3, 2, 'Cream with dark spots', 0, NULL, 0, NULL);
INSERT INTO state VALUES (4, 3, 'Blue', 0, NULL, 0, NULL);
INSERT INTO state VALUES (5, 3, 'Black', 0, NULL, 0, NULL);
INSERT INTO state VALUES (6, 3, 'Brown', 0, NULL, 0, NULL);

INSERT INTO normal_score VALUES (1, 1, 2, 1, 1);
INSERT INTO normal_score VALUES (2, 2, 2, 1, 1);
INSERT INTO normal_score VALUES (3, 3, 2, 2, 1);
INSERT INTO normal_score VALUES (4, 4, 2, 3, 1);
INSERT INTO normal_score VALUES (5, 1, 3, 4, 1);
INSERT INTO normal_score VALUES (6, 2, 3, 5, 1);
INSERT INTO normal_score VALUES (7, 3, 3, 6, 1);
INSERT INTO normal_score VALUES (8, 4, 3, 6, 1);

PRAGMA user_version = 1;
