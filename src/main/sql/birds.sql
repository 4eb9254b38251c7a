-- Garden Birds: the small sample key (key id 2, version 1).
-- Build: see the README (schema.sql, then this file, into sqlite3; then zip).
-- Scores are all 1 (common); no media, dependencies or numeric features.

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
