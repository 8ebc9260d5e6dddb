CREATE TABLE item (label VARCHAR(20));
INSERT INTO item VALUES ('shop');
