-- Tables named here are never uploaded to the cloud.
CREATE TABLE IF NOT EXISTS cloud_exclude (
    ex_table VARCHAR(64) NOT NULL PRIMARY KEY
);
