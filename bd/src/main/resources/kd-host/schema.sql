-- Tables of base-data control that only raw SQL touches.
-- Entities allowed to be upgraded to the new model.
CREATE TABLE IF NOT EXISTS T_BD_NEWMODEL_WHITELIST (FBASEDATAID VARCHAR(100) NOT NULL);
-- Apps, clouds, entities and templates kept on the old model.
CREATE TABLE IF NOT EXISTS T_BD_NEWMODE_BLACKLIST (FBASEDATAID VARCHAR(100), FBIZAPPID VARCHAR(64), FBIZCLOUDID VARCHAR(64), FISTPL CHAR(1) DEFAULT '0');
-- The use orgs of an auto-assign plan detail (a multi-select field of t_bd_autoassign_assignorg).
CREATE TABLE IF NOT EXISTS t_bd_autoassign_useorg (fpkid BIGINT, fentryid BIGINT, fbasedataid BIGINT);
