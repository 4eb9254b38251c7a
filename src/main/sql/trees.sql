-- Common Trees: the rich sample key (key id 1, version 1).
-- Build: see the README (schema.sql, then this file, into sqlite3; then zip).
-- Normal score codes: 1 common, 2 rare, 4 uncertain, 8 misinterpreted, 16 misinterpreted rare, 32 not scoped.

-- Entities: ids ascend in name order (the entity list's alphabet sections rely on it).
-- 7 and 8 have no images; 3 and 6 have images but no fact sheet.
INSERT INTO entity VALUES (1, 'Ash', 'Fraxinus excelsior', 1, 'ash.png', 1, 'ash.htm');
INSERT INTO entity VALUES (2, 'Beech', 'Fagus sylvatica', 1, 'beech.png', 1, 'beech.htm');
INSERT INTO entity VALUES (3, 'Holly', NULL, 1, 'holly.png', 0, NULL);
INSERT INTO entity VALUES (4, 'Horse chestnut', 'Aesculus hippocastanum', 1, 'horse_chestnut.png', 1, 'horse_chestnut.htm');
INSERT INTO entity VALUES (5, 'Oak', 'English oak', 1, 'oak.png', 1, 'oak.htm');
INSERT INTO entity VALUES (6, 'Scots pine', 'Pinus sylvestris', 1, 'scots_pine.png', 0, NULL);
INSERT INTO entity VALUES (7, 'Silver birch', 'Betula pendula', 0, NULL, 0, NULL);
INSERT INTO entity VALUES (8, 'Yew', NULL, 0, NULL, 1, 'yew.htm');

-- Features: 1 and 6 are groups (type 3, shown as dividers); every other feature sits under one.
-- BEST: 2, 3, 5, 8, 9 in; 4 and 7 out.
INSERT INTO feature VALUES (1, 'Leaves', 3, NULL, 0, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (2, 'Leaf type', 1, 1, 1, NULL, 1, 1, 'leaf_type.htm');
INSERT INTO feature VALUES (3, 'Leaf edge', 1, 1, 1, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (4, 'Leaflets', 1, 1, 0, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (5, 'Leaf length', 2, 1, 1, 'cm', 1, 1, 'leaf_length.htm');
INSERT INTO feature VALUES (6, 'Bark and fruit', 3, NULL, 0, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (7, 'Bark', 1, 6, 0, NULL, 1, 1, 'bark.htm');
INSERT INTO feature VALUES (8, 'Fruit', 1, 6, 1, NULL, 0, 0, NULL);
INSERT INTO feature VALUES (9, 'Autumn colour', 1, 6, 1, NULL, 0, 0, NULL);

-- States: 1-3 and 14-18 have thumbnails and images; only 17 and 18 have fact sheets.
INSERT INTO state VALUES (1, 2, 'Needles', 1, 'needles.png', 0, NULL);
INSERT INTO state VALUES (2, 2, 'Simple broad leaf', 1, 'simple_leaf.png', 0, NULL);
INSERT INTO state VALUES (3, 2, 'Compound leaf', 1, 'compound_leaf.png', 0, NULL);
INSERT INTO state VALUES (4, 3, 'Smooth', 0, NULL, 0, NULL);
INSERT INTO state VALUES (5, 3, 'Toothed', 0, NULL, 0, NULL);
INSERT INTO state VALUES (6, 3, 'Lobed', 0, NULL, 0, NULL);
INSERT INTO state VALUES (7, 3, 'Spiny', 0, NULL, 0, NULL);
INSERT INTO state VALUES (8, 4, 'Spread like fingers', 0, NULL, 0, NULL);
INSERT INTO state VALUES (9, 4, 'In pairs along a stalk', 0, NULL, 0, NULL);
INSERT INTO state VALUES (10, 7, 'Smooth, grey', 0, NULL, 0, NULL);
INSERT INTO state VALUES (11, 7, 'White, peeling', 0, NULL, 0, NULL);
INSERT INTO state VALUES (12, 7, 'Rough, furrowed', 0, NULL, 0, NULL);
INSERT INTO state VALUES (13, 7, 'Flaky, orange-brown', 0, NULL, 0, NULL);
INSERT INTO state VALUES (14, 8, 'Acorn', 1, 'acorn.png', 0, NULL);
INSERT INTO state VALUES (15, 8, 'Nut in a spiny husk', 1, 'spiny_nut.png', 0, NULL);
INSERT INTO state VALUES (16, 8, 'Winged seed', 1, 'winged_seed.png', 0, NULL);
INSERT INTO state VALUES (17, 8, 'Berry', 1, 'berry.png', 1, 'berry.htm');
INSERT INTO state VALUES (18, 8, 'Cone', 1, 'cone.png', 1, 'cone.htm');
INSERT INTO state VALUES (19, 9, 'Yellow', 0, NULL, 0, NULL);
INSERT INTO state VALUES (20, 9, 'Orange to brown', 0, NULL, 0, NULL);

-- Leaf type: all common.
INSERT INTO normal_score VALUES (1, 1, 2, 3, 1);
INSERT INTO normal_score VALUES (2, 2, 2, 2, 1);
INSERT INTO normal_score VALUES (3, 3, 2, 2, 1);
INSERT INTO normal_score VALUES (4, 4, 2, 3, 1);
INSERT INTO normal_score VALUES (5, 5, 2, 2, 1);
INSERT INTO normal_score VALUES (6, 6, 2, 1, 1);
INSERT INTO normal_score VALUES (7, 7, 2, 2, 1);
INSERT INTO normal_score VALUES (8, 8, 2, 1, 1);
-- Leaf edge: 6 and 8 (needles) are not scored.
INSERT INTO normal_score VALUES (9, 1, 3, 5, 1);
INSERT INTO normal_score VALUES (10, 2, 3, 4, 1);
INSERT INTO normal_score VALUES (11, 2, 3, 5, 2);   -- 2 = rare: entity 2 for state 5
INSERT INTO normal_score VALUES (12, 3, 3, 7, 1);
INSERT INTO normal_score VALUES (13, 3, 3, 4, 2);   -- 2 = rare: entity 3 for state 4
INSERT INTO normal_score VALUES (14, 4, 3, 5, 1);
INSERT INTO normal_score VALUES (15, 5, 3, 6, 1);
INSERT INTO normal_score VALUES (16, 5, 3, 5, 8);   -- 8 = misinterpreted: entity 5 for state 5
INSERT INTO normal_score VALUES (17, 7, 3, 5, 1);
-- Leaflets (shown only once state 3 is selected).
INSERT INTO normal_score VALUES (18, 4, 4, 8, 1);
INSERT INTO normal_score VALUES (19, 1, 4, 9, 1);
-- Bark.
INSERT INTO normal_score VALUES (20, 1, 7, 10, 1);
INSERT INTO normal_score VALUES (21, 1, 7, 12, 1);
INSERT INTO normal_score VALUES (22, 2, 7, 10, 1);
INSERT INTO normal_score VALUES (23, 3, 7, 10, 1);
INSERT INTO normal_score VALUES (24, 4, 7, 12, 4);  -- 4 = uncertain: entity 4 for state 12
INSERT INTO normal_score VALUES (25, 5, 7, 12, 1);
INSERT INTO normal_score VALUES (26, 6, 7, 13, 1);
INSERT INTO normal_score VALUES (27, 6, 7, 12, 1);
INSERT INTO normal_score VALUES (28, 7, 7, 11, 1);
INSERT INTO normal_score VALUES (29, 7, 7, 12, 2);  -- 2 = rare: entity 7 for state 12
INSERT INTO normal_score VALUES (30, 7, 7, 10, 16); -- 16 = misinterpreted rare: entity 7 for state 10
INSERT INTO normal_score VALUES (31, 8, 7, 13, 1);
-- Fruit.
INSERT INTO normal_score VALUES (32, 1, 8, 16, 1);
INSERT INTO normal_score VALUES (33, 2, 8, 15, 1);
INSERT INTO normal_score VALUES (34, 3, 8, 17, 1);
INSERT INTO normal_score VALUES (35, 4, 8, 15, 1);
INSERT INTO normal_score VALUES (36, 5, 8, 14, 1);
INSERT INTO normal_score VALUES (37, 6, 8, 18, 1);
INSERT INTO normal_score VALUES (38, 7, 8, 16, 1);
INSERT INTO normal_score VALUES (39, 7, 8, 18, 8);  -- 8 = misinterpreted: entity 7 for state 18 (catkins)
INSERT INTO normal_score VALUES (40, 8, 8, 17, 8);  -- 8 = misinterpreted: entity 8 for state 17 (red aril)
-- Autumn colour: 32 = not scoped for the evergreens 3, 6 and 8 (no state), so feature 9
-- starts unavailable and returns once no remaining entity is one of them.
INSERT INTO normal_score VALUES (41, 1, 9, 19, 1);
INSERT INTO normal_score VALUES (42, 2, 9, 20, 1);
INSERT INTO normal_score VALUES (43, 2, 9, 19, 2);  -- 2 = rare: entity 2 for state 19
INSERT INTO normal_score VALUES (44, 4, 9, 20, 1);
INSERT INTO normal_score VALUES (45, 5, 9, 20, 1);
INSERT INTO normal_score VALUES (46, 7, 9, 19, 1);
INSERT INTO normal_score VALUES (47, 3, 9, NULL, 32);
INSERT INTO normal_score VALUES (48, 6, 9, NULL, 32);
INSERT INTO normal_score VALUES (49, 8, 9, NULL, 32);

-- Leaf length (feature 5, cm), one row per entity: value, normal min/max, outside min/max.
INSERT INTO numeric_score VALUES (1, 1, 5, 1, 5, 12, 3, 15);
INSERT INTO numeric_score VALUES (2, 2, 5, 1, 5, 10, 4, 12);
INSERT INTO numeric_score VALUES (3, 3, 5, 1, 5, 9, 3, 12);
INSERT INTO numeric_score VALUES (4, 4, 5, 8, 30, 50, 25, 60);  -- 8 = misinterpreted: whole leaf measured, not a leaflet
INSERT INTO numeric_score VALUES (5, 5, 5, 1, 7, 12, 5, 16);
INSERT INTO numeric_score VALUES (6, 6, 5, 1, 3, 7, 2, 8.2);    -- 8.2 has no exact binary form
INSERT INTO numeric_score VALUES (7, 7, 5, 4, 3, 6, 2, 7);      -- 4 = uncertain: matches any input
INSERT INTO numeric_score VALUES (8, 8, 5, 1, 1.5, 3, 1, 4);

-- Dependencies.
INSERT INTO dependency_score VALUES (1, 1, 3, 1);  -- 1 = negative: selecting state 1 discards feature 3
INSERT INTO dependency_score VALUES (2, 3, 4, 2);  -- 2 = positive: feature 4 stays discarded until state 3 is selected
INSERT INTO dependency_score VALUES (3, 15, 4, 2); -- or state 15
INSERT INTO dependency_score VALUES (4, 13, 4, 1); -- state 13 discards feature 4 even then

INSERT INTO entity_image VALUES (1, 1, 'ash1.png', 'Ash, summer');
INSERT INTO entity_image VALUES (2, 1, 'ash2.png', 'Ash keys in autumn');
INSERT INTO entity_image VALUES (3, 2, 'beech.png', 'Beech woodland');
INSERT INTO entity_image VALUES (4, 3, 'holly.png', 'Holly with berries');
INSERT INTO entity_image VALUES (5, 4, 'horse_chestnut.png', 'Horse chestnut in flower');
INSERT INTO entity_image VALUES (6, 5, 'oak1.png', 'A lone oak');
INSERT INTO entity_image VALUES (7, 5, 'oak2.png', 'Oak leaves and acorns');
INSERT INTO entity_image VALUES (8, 6, 'scots_pine.png', 'Scots pine on a heath');

INSERT INTO feature_image VALUES (1, 2, 'leaf_type.png', 'Needles, a simple leaf and a compound leaf');
INSERT INTO feature_image VALUES (2, 5, 'leaf_length.png', 'Measure from the base of the blade to the tip');
INSERT INTO feature_image VALUES (3, 7, 'bark1.png', 'Smooth bark');
INSERT INTO feature_image VALUES (4, 7, 'bark2.png', 'Furrowed bark');

INSERT INTO state_image VALUES (1, 1, 'needles.png', 'Needles');
INSERT INTO state_image VALUES (2, 2, 'simple_leaf.png', 'A simple leaf');
INSERT INTO state_image VALUES (3, 3, 'compound_leaf.png', 'A compound leaf');
INSERT INTO state_image VALUES (4, 14, 'acorn.png', 'Acorns in their cups');
INSERT INTO state_image VALUES (5, 15, 'spiny_nut.png', 'A nut in a spiny husk');
INSERT INTO state_image VALUES (6, 16, 'winged_seed.png', 'Winged seeds');
INSERT INTO state_image VALUES (7, 17, 'berry.png', 'Red berries');
INSERT INTO state_image VALUES (8, 18, 'cone.png', 'A cone');
INSERT INTO state_image VALUES (9, 18, 'cone_open.png', 'An open cone');

PRAGMA user_version = 1;
