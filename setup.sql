-- Run once as the database's root: the branch database, its cloud copy for the stand-in, and their user.
-- The user is created for localhost (socket: mysqldump, mariadb) and 127.0.0.1 (JDBC over TCP).
CREATE DATABASE IF NOT EXISTS garneza;
CREATE DATABASE IF NOT EXISTS garneza_cloud;
CREATE USER IF NOT EXISTS garneza@localhost IDENTIFIED BY 'garneza';
CREATE USER IF NOT EXISTS garneza@'127.0.0.1' IDENTIFIED BY 'garneza';
GRANT ALL ON garneza.* TO garneza@localhost, garneza@'127.0.0.1';
GRANT ALL ON garneza_cloud.* TO garneza@localhost, garneza@'127.0.0.1';
