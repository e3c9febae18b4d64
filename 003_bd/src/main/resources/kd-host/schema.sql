-- Tables that only the code's raw SQL touches.
-- The use orgs of an auto-assign plan detail (a multi-select field of t_bd_autoassign_assignorg).
CREATE TABLE IF NOT EXISTS t_bd_autoassign_useorg (fpkid BIGINT, fentryid BIGINT, fbasedataid BIGINT);
