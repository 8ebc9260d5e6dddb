CREATE TABLE tag (label VARCHAR(20));
INSERT INTO tag VALUES ('first-tag');
